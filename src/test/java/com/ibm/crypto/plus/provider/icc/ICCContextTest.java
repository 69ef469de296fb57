/*
 * Checks that ICCContext gives separate contexts for plain and FIPS mode and reports library
 * values that match the running setup.
 */
package com.ibm.crypto.plus.provider.icc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class ICCContextTest {

    @Test
    public void contextsCarryModeAndLibraryValues() throws Exception {
        ICCContext plain = ICCContext.createContext(false);
        ICCContext fips = ICCContext.createContext(true);

        // Each call is expected to yield its own nonzero id, so the two contexts must not share
        // one.
        assertNotEquals(0, plain.getId());
        assertNotEquals(0, fips.getId());
        assertNotEquals(plain.getId(), fips.getId());
        assertFalse(plain.isFIPS());
        assertTrue(fips.isFIPS());

        // The install path must resolve to the same directory as java.library.path, so this test
        // needs that property to name exactly one directory.
        File libraryDir = new File(System.getProperty("java.library.path"));
        assertEquals(libraryDir.getCanonicalFile(), new File(plain.getICCInstallPath()).getCanonicalFile());

        String version = plain.getICCVersion();
        assertFalse(version.isEmpty());
        // assertSame expects repeated calls to return the very same String object, not just an
        // equal one.
        assertSame(version, plain.getICCVersion());
        String buildDate = ICCContext.getLibraryBuildDate();
        assertFalse(buildDate.isEmpty());
        assertSame(buildDate, ICCContext.getLibraryBuildDate());

        assertTrue(fips.toString().contains("true"));
        assertTrue(fips.toString().contains(Long.toString(fips.getId())));
        assertTrue(plain.toString().contains("false"));
    }
}
