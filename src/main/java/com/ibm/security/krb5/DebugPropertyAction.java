package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/**
 * Reads the Kerberos debug system property for Krb5Debug.
 */
class DebugPropertyAction implements PrivilegedAction<String> {

    public String run() {
        // Null when the property is not set.
        return System.getProperty("com.ibm.security.krb5.Krb5Debug");
    }
}
