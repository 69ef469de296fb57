package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

  /**
   * <p>This class provides methods to display formated debug messages for 
   * debugging of the JGSS implementation.</p><p></p>
   */

public class Debug{

  // Define the different Options that are allowed

  public static final int OPTS_ALL         = 1;
  public static final int OPTS_OFF         = 2;
  public static final int OPTS_CAT_APPLICATION   = 3;
  public static final int OPTS_CAT_CONTEXT       = 4;
  public static final int OPTS_CAT_CREDENTIAL    = 5;
  public static final int OPTS_CAT_MARSHAL       = 6;
  public static final int OPTS_CAT_MIC           = 7;
  public static final int OPTS_CAT_PROVIDER      = 8;
  public static final int OPTS_CAT_WRAP          = 9;
  public static final int OPTS_CAT_UNMARSHAL     = 10;
  public static final int OPTS_CAT_QOP           = 11;
  
  private final int size = 12;

  private BitSet flags = new BitSet(size);
  private HexDumpEncoder hexDumper = new HexDumpEncoder();
  private static String debugProperty;
  private static String lastValue;
  private static final String[] categoryNames = {
    decrypt(toChars("")), 
    decrypt(toChars("")),
    decrypt(toChars("")),
    decrypt(toChars("")),
    decrypt(toChars("")),
    decrypt(toChars("")), 
    decrypt(toChars("")),
    decrypt(toChars("")), 
    decrypt(toChars("")), 
    decrypt(toChars("")),
    decrypt(toChars("")), 
    decrypt(toChars(""))};

  private static final String[] strings = {
          decrypt(toChars("")), 
          decrypt(toChars("")), 
          decrypt(toChars("")), 
          decrypt(toChars("")), 
          decrypt(toChars("")), 
          decrypt(toChars("")), 
          decrypt(toChars("")),
          decrypt(toChars("")), 
          decrypt(toChars("")), 
          decrypt(toChars("")), 
          decrypt(toChars("")), 
          decrypt(toChars("")), 
          decrypt(toChars("")), 
          decrypt(toChars("")), 
          decrypt(toChars("")), 
          decrypt(toChars("")), 
          decrypt(toChars("")), 
          decrypt(toChars("")), 
          decrypt(toChars("")), 
          decrypt(toChars("")), 
          decrypt(toChars("")), 
          decrypt(toChars("")), 
          decrypt(toChars("")), 
          decrypt(toChars("")), 
          decrypt(toChars("")), 
          decrypt(toChars("")),
          decrypt(toChars("")), 
          decrypt(toChars("")), 
          decrypt(toChars("")), 
          decrypt(toChars("")), 
          decrypt(toChars("")), 
          decrypt(toChars("")), 
          decrypt(toChars("")),
          decrypt(toChars("")), 
          decrypt(toChars("")), 
          decrypt(toChars("")), 
          decrypt(toChars("")), 
          decrypt(toChars("")), 
          decrypt(toChars("")) 
                };
 
  // static initializer for boot strapping

  static {
    try {
      debugProperty = AccessController.doPrivileged(new DebugPropertyAction());
    }
    catch (Exception e) {
      System.err.println(decrypt(toChars("")) + 
                         e.toString());
      debugProperty = null;
    }
    lastValue = decrypt(toChars(""));
    if (debugProperty != null && 
         debugProperty.equalsIgnoreCase(decrypt(toChars("")))) {
      System.out.println(decrypt(toChars("")) + getVersion(decrypt(toChars(""))));
    }
  }

 /**
  * Constructor for class Debug.
  */

  public Debug(){
    try { 
      loadOptions();
    }
    catch (Exception e) {
      System.out.println(strings[37] + 
                         e.toString());
      flags = new BitSet(size);
    } 
  }

 /**
   * Constructor for class Debug
   *
   * @param initialSettings The set of initial settings
   */


  public Debug(BitSet initialSettings){
    try {
      if (initialSettings != null) {
        flags = initialSettings;
      }
      else {
        loadOptions();
      }
    }
    catch (Exception e) {
      System.out.println(strings[38] + 
                         e.toString());
      new BitSet(size);
    } 
  }

 /**
  * Method out.
  *
  * Print out a String if the Option is enabled
  *
  * @param option The option (category) being requested
  * @param message A string message to include with the debug
  *                message
  */

  public void out(int option, String message){
    String tname = Thread.currentThread().getName();
    if (option == OPTS_ALL ||
        option == OPTS_OFF) {
      return;
    }
    try {
      if (!on(option)) {
        return;
      }
      else {  
        System.out.println(categoryNames[option] + " " + 
                           ((message.indexOf(tname) >= 0) ? "" : tname) + 
                           " " + message);
        System.out.flush();
      }
    } 
    catch (Exception e) {
      System.out.println(strings[36] + 
                         e.toString());
      flags = new BitSet(size);
    }
  }

 /** 
  * Method out
  *
  * Print out a byte array in string format if the Option is enabled
  *
  * @param option The option (category) being requested
  * @param bytes  The byte array to be displayed 
  *
  */

  public void out(int option, byte[] bytes){
    String tname = Thread.currentThread().getName();
    if (option == OPTS_ALL ||
        option == OPTS_OFF) {
      return;
    }
    try {
      if (!on(option)) {
        return;
      }
      else {
        if (bytes != null) { 
          String hexString = hexDumper.encodeBuffer(bytes);
          System.out.println(categoryNames[option] + " " + 
                             tname + 
                             " " + hexString);
          System.out.flush();
        }
        else {
          System.out.println(categoryNames[option] + 
                             strings[34]);
          System.out.flush();
        }
      }  
    } 
    catch (Throwable e) {
      flags = new BitSet(size);
    }
  }

 /** 
  * Method dump
  *
  * Print out a byte array in String format if the option is enabled
  *
  * @param type    The option (category) being requested
  * @param bytes   The byte array to be displayed 
  * @param msg     Not used
  */
     
  void dump(int type, byte[] bytes, String msg){
    out(type, bytes);
  }

/**
 * Method on
 *
 * Return true if any option is currently specified
 *
 * @return true  if any option is on
 * @return false if no option is on 
 */

  public boolean on(){
    return (flags.get(OPTS_ALL) || 
            flags.get(OPTS_CAT_APPLICATION) ||
            flags.get(OPTS_CAT_CONTEXT) ||
            flags.get(OPTS_CAT_CREDENTIAL) ||
            flags.get(OPTS_CAT_MARSHAL) ||
            flags.get(OPTS_CAT_MIC) ||
            flags.get(OPTS_CAT_PROVIDER) ||
            flags.get(OPTS_CAT_WRAP) ||
            flags.get(OPTS_CAT_UNMARSHAL) ||
            flags.get(OPTS_CAT_QOP)); }

 /**
  * Method on
  * 
  * Returns true if the specified option is enabled, else false
  *
  * @return true  if specified  option is on
  * @return false if specified option is off            
  */

  public boolean on(int option) {
    return (flags.get(option) || flags.get(OPTS_ALL)); }

/**
  * Method set
  * 
  * Allow the user to set a specific option or all
  *
  * @param option The option (category) to be set
  *
  */

  public void set(int option) {
    if (option == OPTS_OFF) {
      flags = new BitSet(size);
    }
    else {
      flags.set(option);
    }
  }

 /**
  * Method unset
  * 
  * Allow the user to reset a specific option
  *
  * @param option The option (category) to be unset 
  */


  public void unset(int option) {
    if (option == OPTS_OFF) {
      return;
    }
    else if (option == OPTS_ALL) {
        flags = new BitSet(size);
    }
    else {
      flags.clear(option);
    }
  }

 /**
  * Method toString
  *
  * Convert the specified options to a string.
  *
  * @return String the converted string
  */

  public String toString(){
    String result = getClass().getName() + "";
    if (flags.get(OPTS_ALL)) {
      PropertyResource p = PropertyResource.getGeneralInstance();
      return result + 
             p.getString(strings[23]) + 
                         "";
    }
    if (!on()) {
      PropertyResource p = PropertyResource.getGeneralInstance();
      return result + 
             p.getString(strings[24]) + 
                         "";
    }
    if (flags.get(OPTS_CAT_APPLICATION)) {
      result = result + strings[33];
    }
    if (flags.get(OPTS_CAT_CONTEXT)) {
      result = result + strings[31];
    }
    if (flags.get(OPTS_CAT_CREDENTIAL)) {
      result = result + strings[30];
    }
    if (flags.get(OPTS_CAT_MARSHAL)) {
      result = result + strings[32];
    }
    if (flags.get(OPTS_CAT_MIC)) {
      result = result + strings[25];
    }
    if (flags.get(OPTS_CAT_PROVIDER)) {
      result = result + strings[27];
    }
    if (flags.get(OPTS_CAT_WRAP)) {
      result = result + strings[28];
    }
    if (flags.get(OPTS_CAT_UNMARSHAL)) {
      result = result + strings[29];
    }
    if (flags.get(OPTS_CAT_QOP)) {
      result = result + strings[26];
    }
    return result + 
                    "";
  }

 /**
  * Method loadOptions
  *
  *<p>Check the value of the debug property and set the
  * object options.</p>
  *
  * The property is split into tokens; each recognised token either
  * enables one category, enables or disables all categories, or
  * prints a stored value and terminates the program.
*/


  private void loadOptions() {
    if (debugProperty == null) {
        // Default to the application category.
        flags.set(OPTS_CAT_APPLICATION);
        return;
    }
    // Now check to see if any options were explicitely specified
    StringTokenizer tokens = 
      new StringTokenizer(debugProperty, strings[12]);
    String token = null;
    while (tokens.hasMoreTokens()) {
      token = tokens.nextToken();
      if (token.equalsIgnoreCase(strings[11])) {
        flags = new BitSet(size);
        return;
      }
      if (token.equalsIgnoreCase(strings[9])) {
        flags.set(OPTS_ALL);
        return;
      }
      if (token.equalsIgnoreCase(strings[7])) {
        flags.set(OPTS_CAT_APPLICATION);
        continue;
      }
      if (token.equalsIgnoreCase(strings[5])) {
        flags.set(OPTS_CAT_APPLICATION);
        continue;
      }
      if (token.equalsIgnoreCase(strings[16])) {
        flags.set(OPTS_CAT_CONTEXT);
        continue;
      }
      if (token.equalsIgnoreCase(strings[0])) {
        flags.set(OPTS_CAT_CONTEXT);
        continue;
      }
      if (token.equalsIgnoreCase(strings[13])) {
        flags.set(OPTS_CAT_WRAP);
        continue;
      }
      if (token.equalsIgnoreCase(strings[18])) {
        flags.set(OPTS_CAT_MIC);
        continue;
      }
      if (token.equalsIgnoreCase(strings[3])) {
        flags.set(OPTS_CAT_MARSHAL);
        continue;
      }
      if (token.equalsIgnoreCase(strings[15])) {
        flags.set(OPTS_CAT_MARSHAL);
        continue;
      }
      if (token.equalsIgnoreCase(strings[4])) {
        flags.set(OPTS_CAT_UNMARSHAL);
        continue;
      }
      if (token.equalsIgnoreCase(strings[2])) {
        flags.set(OPTS_CAT_UNMARSHAL);
        continue;
      }
      if (token.equalsIgnoreCase(strings[10])) {
        flags.set(OPTS_CAT_PROVIDER);
        continue;
      }
      if (token.equalsIgnoreCase(strings[19])) {
        flags.set(OPTS_CAT_PROVIDER);
        continue;
      }
      if (token.equalsIgnoreCase(strings[6])) {
        flags.set(OPTS_CAT_PROVIDER);
        continue;
      }
      if (token.equalsIgnoreCase(strings[1])) {
        flags.set(OPTS_CAT_PROVIDER);
        continue;
      }
      if (token.equalsIgnoreCase(strings[17])) {
        flags.set(OPTS_CAT_CREDENTIAL);
        continue;
      }
      if (token.equalsIgnoreCase(strings[21])) {
        flags.set(OPTS_CAT_CREDENTIAL);;
        continue;
      }
      if (token.equalsIgnoreCase(strings[20])) {
        flags.set(OPTS_CAT_CREDENTIAL);
        continue;
      }
      if (token.equalsIgnoreCase(strings[8])) {
        flags.set(OPTS_CAT_CREDENTIAL);;
        continue;
      }
      if (token.equalsIgnoreCase(strings[14])) {
        flags.set(OPTS_CAT_QOP);
        continue;
      }
      if (token.equalsIgnoreCase(strings[22])) {
        System.out.println(lastValue);
        System.out.flush();
        System.exit(1);
      }
    } 
    if (flags.isEmpty()) {
      flags.set(OPTS_CAT_APPLICATION);
    }
  }
 
  private static String getVersion(String className) {
    String version = strings[35]; 
    try {
      Class c = Class.forName(className);
      Package p = c.getPackage();
      String s = p.getImplementationVersion();
      version = s.substring(s.indexOf("") + 1);
    } catch(Exception e) {
    }
    return version; 
  }

 // Single-character constants carry an extra mask on their only character.
 private static char[] toChars(String s) {
        char[] u = s.toCharArray();
        if (u.length == 1) {
          u[0] ^= 77;
        }
        return u;
    }  
 
// Removes the position-dependent XOR mask from an encoded constant.
private static String decrypt(char[] chars) {
      int l = chars.length;
      boolean done = l == 0;
      for (int i = (done) ? l : 0; ; i ++) {
         if (!done) {
             chars[i] ^= ((i % 5) == 0) ? 88 : (((i % 5) == 1) ? 55 : (((i % 5) == 2) ? 27 : (((i % 5) == 3) ? 5 : 77)));
             done = i + 1 >= l;
         } else return new String(chars).intern();
      }
   }  

}
