/*
 * Keeps one process-wide set of enabled debug categories and prints tagged trace lines, hex dumps
 * and exceptions to standard output for the categories that are on. The set is filled once, when
 * the class loads, from a text value fetched through a privileged action and split into tokens by
 * parseConfig. Each instance holds only a label and a hex encoder, so all instances share the same
 * flags. set and unset change the shared bits under the class lock and then refresh a cached
 * description that toString returns. Any failure while printing swaps in an empty set, which turns
 * all tracing off.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug {

    /**
     * These values index both enabledFlags and prefixes. ALL makes on(int) true for every index.
     * ALL and OFF are control values and never print as categories.
     */
    public static final int ALL = 1;
    public static final int OFF = 2;
    public static final int CCACHE = 3;
    public static final int AS = 4;
    public static final int CONFIG = 5;
    public static final int EXCEPTION= 6;
    public static final int CRYPTO = 7;
    public static final int KTAB = 8;
    public static final int KDC = 9;
    public static final int RCACHE = 10;
    public static final int TGS = 11;
    public static final int TOOL = 12;
    public static final int UTIL = 13;
    public static final int LAST=13;
    /**
     * Sized so that the indices 0 to 13 fit. Index 0 has no constant.
     */
    private static final int FLAG_COUNT = 14;

    /**
     * A reset puts a new BitSet here instead of clearing the old one, so a thread already inside
     * out() may still read the previous set.
     */
    private static BitSet enabledFlags;
    private static String configValue;
    private static String helpText;
    private static String description;

    /**
     * Holds fourteen entries, indexed by category constant, that start each trace header.
     */
    private static final String[] prefixes = {
        decode(""), decode(""),
        decode(""), decode(""),
        decode(""), decode(""),
        decode(""), decode(""),
        decode(""), decode(""),
        decode(""), decode(""),
        decode(""), decode("")
    };

    private HexDumpEncoder hexEncoder;
    private String label;

    static {

        enabledFlags = new BitSet(FLAG_COUNT);

        helpText = decode("");
        try {
            // The value is read inside doPrivileged, so the permissions of the code that first
            // loads this class do not stop the read.
            configValue = AccessController.doPrivileged(new DebugPropertyAction());
            parseConfig();
            updateDescription();

        } catch (Exception e) {
            // If parsing fails, tracing falls back to the KDC category alone and the config value
            // is dropped. The description is not built on this path, so toString gives null until
            // a later set, unset or reset.
            System.err.println(decode("") + e.toString());
            enabledFlags.set(KDC);
            configValue = null;
        }

    }

    public Krb5Debug() {
        this(null);
    }

    /**
     * A null label becomes the empty string, so label is never null after construction.
     */
    public Krb5Debug(String label) {
        hexEncoder = new HexDumpEncoder();

        if (label != null) {
            this.label = label;
        } else {
            this.label = "";

        }
    }

    public void out(int debugIndex, String message) {

        // The header is prefix, label, a space, then the thread name unless the label already
        // contains it. For example, label "Worker-1 auth" on thread "Worker-1" leaves out the
        // thread name.
        String threadName = Thread.currentThread().getName();

        // ALL and OFF name no category, so asking to print under them prints nothing.
        if ((debugIndex == ALL) || (debugIndex == OFF)) {
            return;
        }

        try {
             if (!on(debugIndex)) {
                return;
            }

            String msgHeader;

            if (label != null) {
                msgHeader = prefixes[debugIndex] + label + " "
                    + ((label.indexOf(threadName) >= 0) ?
                            "" : threadName)
                        + " ";
            } else {
                msgHeader = prefixes[debugIndex] + " "
                    + ((label.indexOf(threadName) >= 0) ?
                            "" : threadName)
                        + " ";
            }

            System.out.println(msgHeader + message);
            System.out.flush();
        } catch (Exception e) {
            System.out.println(decode("") + e.toString());
            enabledFlags = new BitSet(FLAG_COUNT);
            updateDescription();
        }

    }

    /**
     * Prints a hex dump of data under the same header rules as the text form. A null array prints
     * only the header followed by fixed text.
     */
    public void out(int debugIndex, byte [] data) {

        String dataString;

        String threadName = Thread.currentThread().getName();

        if ((debugIndex == ALL) || (debugIndex == OFF)) {
            return;
        }

        try {
             if (!on(debugIndex)) {
                return;
             }

             if (data != null) {
                dataString = hexEncoder.encodeBuffer(data);

                String msgHeader;
                if (label != null) {
                    msgHeader = prefixes[debugIndex] + label + " "
                    + ((label.indexOf(threadName) >= 0) ?
                            "" : threadName)
                        + " ";
                } else {
                    msgHeader = prefixes[debugIndex] + " "
                    + ((label.indexOf(threadName) >= 0) ?
                            "" : threadName)
                        + " ";
                }

                System.out.println(msgHeader + dataString);
                System.out.flush();
             } else {
                 String msgHeader;
                 if (label != null) {
                     msgHeader = prefixes[debugIndex] + label + decode("");
                 } else {
                     msgHeader = prefixes[debugIndex] + decode("");
                 }
                 System.out.println(msgHeader);
                 System.out.flush();
             }

        } catch (Throwable e) {
            enabledFlags = new BitSet(FLAG_COUNT);
            updateDescription();
        }
    }

    /**
     * Both lines pass the same category check, so either both print or neither does.
     */
    void outBytes(int debugIndex, byte[] bytes, String msg) {
        out(debugIndex, msg);
        out(debugIndex, bytes);

    }

    /**
     * Tests the ALL bit and every category bit but not OFF. A set holding only OFF therefore
     * counts as off.
     */
    public static boolean on() {
        return enabledFlags.get(ALL) || enabledFlags.get(KDC)
            || enabledFlags.get(CCACHE) || enabledFlags.get(CONFIG)
            || enabledFlags.get(EXCEPTION) || enabledFlags.get(CRYPTO)
            || enabledFlags.get(AS) || enabledFlags.get(TGS)
            || enabledFlags.get(KTAB) || enabledFlags.get(RCACHE)
            || enabledFlags.get(UTIL) || enabledFlags.get(TOOL);
    }

    public static boolean on(int debugIndex) {
        return (enabledFlags.get(debugIndex) || enabledFlags.get(ALL));
    }

    /**
     * The lock is the class object, which is also the lock of the static synchronized
     * updateDescription. Passing OFF empties the set, an index from 1 to 13 sets that bit, and any
     * other index changes nothing.
     */
    public void set(int debugIndex) {

        synchronized (Krb5Debug.class) {
            if (debugIndex == OFF) {
                enabledFlags = new BitSet(FLAG_COUNT);
            } else if (isValidFlag(debugIndex)) {
                enabledFlags.set(debugIndex);
            }
            updateDescription();
        }
    }

    private boolean isValidFlag(int debugIndex) {

        // Accepts 1 to 13 inclusive, so index 0 and anything past LAST are rejected.
        if ((debugIndex < ALL) || (debugIndex > (FLAG_COUNT - 1))) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Passing OFF does nothing and leaves the description unchanged. Passing ALL empties the whole
     * set, not just the ALL bit.
     */
    public  void unset(int debugIndex) {

        synchronized (Krb5Debug.class) {
            if (debugIndex == OFF) {
                return;
            } else if (debugIndex == ALL) {
                enabledFlags = new BitSet(FLAG_COUNT);
            } else if (isValidFlag(debugIndex)) {
                enabledFlags.clear(debugIndex);
            }
            updateDescription();
        }
    }

    @Override
    public String toString() {
        return description;
    }

    /**
     * Builds one of three forms: a fixed text when ALL is set, a fixed text when no category is
     * on, or the names of the enabled categories in the fixed order below.
     */
    private static synchronized void updateDescription() {
        String prefix = decode("");

        if (enabledFlags.get(ALL)) {
            description = prefix + decode("");
        } else if (!on()) {
            description = prefix + decode("");
        } else {
            StringBuffer sb = new StringBuffer(prefix);

            if (enabledFlags.get(KDC)) {
                sb.append(decode(""));
            }
            if (enabledFlags.get(CONFIG)) {
                sb.append(decode(""));
            }
            if (enabledFlags.get(EXCEPTION)) {
                sb.append(decode(""));
            }
            if (enabledFlags.get(CCACHE)) {
                sb.append(decode(""));
            }

            if (enabledFlags.get(AS)) {
                sb.append(decode(""));
            }

            if (enabledFlags.get(TGS)) {
                sb.append(decode(""));
            }
            if (enabledFlags.get(CRYPTO)) {
                sb.append(decode(""));
            }
            if (enabledFlags.get(KTAB)) {
                sb.append(decode(""));
            }
            if (enabledFlags.get(RCACHE)) {
                sb.append(decode(""));
            }
            if (enabledFlags.get(UTIL)) {
                sb.append(decode(""));
            }
            if (enabledFlags.get(TOOL)) {
                sb.append(decode(""));
            }

            // A trailing space left by the last appended name is turned into a closing bracket.
            // Otherwise the builder ends as it was built.
            int lastChar = sb.length() - 1;
            if (lastChar >= 0 && sb.charAt(lastChar) == ' ') {
                sb.setCharAt(lastChar, ']');
            } else {
                sb.append("");
            }

            description = sb.toString();
        }
    }

    /**
     * The EXCEPTION category prints even when its bit is clear. Only exception.toString() is
     * printed, with no header.
     */
    public  void out(int debugIndex, Exception exception) {

        if (exception == null) {
            return;
        }

        try {
            if ((debugIndex == EXCEPTION) || on(debugIndex)) {
                System.out.println(exception.toString());
                System.out.flush();
             }
        } catch (Exception e) {
            System.out.println(decode("") + e.toString());
            enabledFlags = new BitSet(FLAG_COUNT);
            updateDescription();
        }
    }

    public void exception(int debugIndex, Exception exception) {
        if (exception == null) {
            return;
        }

        try {
            // The header goes to standard output while printStackTrace() writes to standard error,
            // so the two may interleave differently on screen.
            if ((debugIndex == EXCEPTION) || on(debugIndex)) {
                String msgHeader;
                if (label != null) {
                    msgHeader = prefixes[debugIndex] + label;
                } else {
                    msgHeader = prefixes[debugIndex];
                }

                System.out.println(msgHeader);
                exception.printStackTrace();
                System.out.flush();
            }
        } catch (Exception e) {
            System.out.println(decode("") + e.toString());
            enabledFlags = new BitSet(FLAG_COUNT);
            updateDescription();
        }
    }

    private static void parseConfig() {

        // A missing value sets only the OFF bit. on() ignores that bit, so nothing traces, and the
        // KDC default below is skipped because the set is not empty.
        if (configValue == null) {
            enabledFlags.set(OFF);
            return;
        }

        StringTokenizer tok = new StringTokenizer(configValue, decode(""));

        String token = null;
        while (tok.hasMoreTokens()) {
            token = tok.nextToken();
            // This token empties the set and ends parsing at once, discarding earlier tokens and
            // bypassing the KDC default.
            if (token.equalsIgnoreCase(decode(""))) {
                enabledFlags = new BitSet(FLAG_COUNT);
                return;
            }
            if (token.equalsIgnoreCase(decode(""))) {
                // This token sets ALL and stops reading further tokens.
                enabledFlags.set(ALL);
                break;
            }
            if (token.equalsIgnoreCase(decode(""))) {
                enabledFlags.set(KDC);
                continue;
            }
            if (token.equalsIgnoreCase(decode(""))) {
                enabledFlags.set(CCACHE);
                continue;
            }
            if (token.equalsIgnoreCase(decode(""))) {
                enabledFlags.set(AS);
                continue;
            }
            if (token.equalsIgnoreCase(decode(""))) {
                enabledFlags.set(TGS);
                continue;

            }
            if (token.equalsIgnoreCase(decode(""))) {
                enabledFlags.set(CRYPTO);
                continue;

            }
            if (token.equalsIgnoreCase(decode(""))
                || token.equalsIgnoreCase(decode(""))) {
                enabledFlags.set(CONFIG);
                continue;

            }
            if (token.equalsIgnoreCase(decode(""))) {
                enabledFlags.set(KTAB);
                continue;

            }
            if (token.equalsIgnoreCase(decode(""))
                || token.equalsIgnoreCase(decode(""))) {
                enabledFlags.set(EXCEPTION);
                continue;

            }
            if (token.equalsIgnoreCase(decode(""))) {
                enabledFlags.set(RCACHE);
                continue;

            }
            if (token.equalsIgnoreCase(decode(""))) {
                enabledFlags.set(UTIL);
                continue;

            }
            if (token.equalsIgnoreCase(decode(""))
                || token.equalsIgnoreCase(decode(""))) {
                enabledFlags.set(TOOL);
                continue;

            }
            if (token.equalsIgnoreCase(decode(""))
                || token.equalsIgnoreCase(decode(""))
                || token.equalsIgnoreCase("")
                || token.equalsIgnoreCase(decode(""))) {
                // A help token prints the help text and ends the JVM with status 0, so the
                // continue is never reached.
                System.out.println(helpText);
                System.out.flush();
                System.exit(0);

                continue;
            }
        }

        // An empty value, or one made only of unrecognised tokens, leaves the set empty, so KDC is
        // enabled by default.
        if (enabledFlags.isEmpty()) {
            enabledFlags.set(KDC);
        }
    }

    // First pass of the string decoding: single-character strings get their only character flipped.
    private static char [] xorChars(String in) {
       char [] inBytes = in.toCharArray();
       int len;

       do {
           len = inBytes.length;
           if (len != 1) {
               return inBytes;
           }
       } while (len == 0);

       // A one-character input is changed here and then again by the position-0 step in decode.
       inBytes[0] ^= 103;
       return inBytes;
   }

    // Decodes an obfuscated string literal with a repeating five-value XOR key.
    private static String decode(String in) {
            char [] out = xorChars(in);
            for (int i = 0; i < out.length; i++) {
                // The step is chosen by position modulo 5. For example, index 7 takes case 2 and
                // index 10 takes case 0.
                switch (i %  5) {
                case 0:
                    out[i] ^= 93;
                    break;
                case 1:
                    out[i] ^= 5;
                    break;
                case 2:
                    out[i] ^= 117;
                    break;
                case 3:
                    out[i] ^= 42;
                    break;
                default:
                    out[i] ^= 103;
                    break;
                }
            }
            // intern returns the canonical instance, so equal decoded texts share one String
            // object.
            return (new String(out)).intern();

    }


}
