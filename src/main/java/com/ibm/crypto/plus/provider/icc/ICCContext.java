package com.ibm.crypto.plus.provider.icc;

/**
 * This class provides objects that represent the ICC context for
 * reference from the Java layer. This context holds values that are for state
 * for the operations of ICC that are often referenced (e.g. the FIPS mode the
 * ICC operates under).
 */
public final class ICCContext {
    // Sentinel marking a value not yet loaded; compared by identity
    static final String EMPTY = new String();

    // Encoded text used by toString
    private static final String[] TEXT = { decode(""), decode("") };

    private long id = 0;
    private boolean fips = false;

    // ICC store version retrieved from ICC
    private String iccVersion = EMPTY;

    // ICC install path retrieved from ICC
    private String iccInstallPath = EMPTY;

    // ICC library build date - initialized from JNI call
    private static String libraryBuildDate = EMPTY;

    /**
     * Create and initialize the ICC context.
     * 
     * @param fips
     * @return The ICCContext
     * @throws ICCException
     */
    public static ICCContext createContext(boolean fips) throws ICCException {
        long id = NativeInterface.initializeICC(fips);

        ICCContext context = new ICCContext(id, fips);

        // Register the context so we will finalize it and free associated
        // native memory when it is GC'd.
        NativeInterface.registerForCleanup(context);

        return context;
    }

    /**
     * Constructs an ICCContext. This is used by the createContext method.
     * 
     * @param id
     *            The context that was returned from the initialize method.
     * @param fips
     *            The FIPS mode that was passed on the initialize method.
     */
    private ICCContext(long id, boolean fips) {
        this.id = id;
        this.fips = fips;
    }

    /**
     * Gets the ID of the ICC initialization context.
     * 
     * @return The ICC initialization ID.
     */
    public long getId() {
        return id;
    }

    /**
     * Gets the FIPS mode in which the current ICC initialization context was
     * initialized.
     * 
     * @return Whether FIPS mode is enabled for the current ICC initialization
     *         context.
     */
    public boolean isFIPS() {
        return fips;
    }

    /**
     * Gets the ICC store version retrieved from ICC.
     * 
     * @return The ICC store version.
     * @throws ICCException
     */
    public String getICCVersion() throws ICCException {
        try {
            if (iccVersion == EMPTY) {
                loadVersion();
            }
        } catch (ICCException ex) {
            throw ex;
        }
        return iccVersion;
    }

    /**
     * Gets the ICC install path retrieved from ICC.
     * 
     * @return The ICC install path.
     * @throws ICCException
     */
    public String getICCInstallPath() throws ICCException {
        try {
            if (iccInstallPath == EMPTY) {
                loadInstallPath();
            }
        } catch (ICCException ex) {
            throw ex;
        }
        return iccInstallPath;
    }

    /**
     * Gets the ICC library build date.
     * 
     * @return The ICC library build date.
     */
    public static String getLibraryBuildDate() {
        if (libraryBuildDate == EMPTY) {
            loadLibraryBuildDate();
        }
        return libraryBuildDate;
    }

    /**
     * Retrieve the ICC store version from ICC.
     */
    private synchronized void loadVersion() throws ICCException {
        try {
            if (iccVersion == EMPTY) {
                iccVersion = getContextValue(2);
            }
        } catch (ICCException ex) {
            throw ex;
        }
    }

    /**
     * Retrieve the ICC install path from ICC.
     */
    private synchronized void loadInstallPath() throws ICCException {
        try {
            if (iccInstallPath == EMPTY) {
                iccInstallPath = getContextValue(1);
            }
        } catch (ICCException ex) {
            throw ex;
        }
    }

    /**
     * Retrieve the ICC library build date from the JNI.
     */
    private static synchronized void loadLibraryBuildDate() {
        if (libraryBuildDate == EMPTY) {
            libraryBuildDate = NativeInterface.getLibraryBuildDate();
        }
    }

    /**
     * Retrieve a ICC context value as a string.
     */
    private String getContextValue(int type) throws ICCException {
        return NativeInterface.CTX_getValue(id, type);
    }

    /**
     * Decodes an encoded string by XOR with a repeating key.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 94;
                    break;
                case 1:
                    key = 94;
                    break;
                case 2:
                    key = 63;
                    break;
                case 3:
                    key = 18;
                    break;
                default:
                    key = 18;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public String toString() {
        return new StringBuffer().append(TEXT[1]).append(fips).append(TEXT[0]).append(id).append("").toString();
    }
}
