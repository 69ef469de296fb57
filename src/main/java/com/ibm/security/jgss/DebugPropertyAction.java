package com.ibm.security.jgss;

import java.security.PrivilegedAction;

  /**
   * <p>Reads the JGSS debug system property for Debug.</p>
   */

class DebugPropertyAction implements PrivilegedAction<String> {

  public String run() {
    // Null when the property is not set.
    return System.getProperty("com.ibm.security.jgss.debug");
  }
}
