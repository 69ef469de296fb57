package com.ibm.crypto.plus.provider.icc;

import java.lang.ref.Cleaner;

/**
 * This class is the JNI binding to the ICC native library.
 */
final class NativeInterface {

    // Frees the native memory of contexts that are no longer reachable
    private static final Cleaner cleaner = Cleaner.create();

    static {
        // Runs once when the class is first used. The library is looked up on java.library.path,
        // so a missing library fails that first use.
        System.loadLibrary("icc");
    }

    static native long initializeICC(boolean fips) throws ICCException;

    static native String CTX_getValue(long id, int type) throws ICCException;

    static native String getLibraryBuildDate();

    static native void CTX_free(long id);

    /**
     * Register the context so that its native memory is freed once it is
     * GC'd.  Only the id is captured, so the context itself stays collectable.
     */
    static void registerForCleanup(ICCContext context) {
        long id = context.getId();
        cleaner.register(context, () -> CTX_free(id));
    }
}
