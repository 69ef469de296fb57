/*
 * Tests the JGSS Debug tracer by redirecting System.out into a buffer before each test and
 * restoring it after. It then checks what out prints for set and unset categories and how OPTS_ALL
 * switches every category.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.BitSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DebugTest {

    /**
     * Saved when the test instance is built, so restore can put the real stream back even if a
     * test fails.
     */
    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();

    @Before
    public void capture() {
        System.setOut(new PrintStream(captured, true));
    }

    @After
    public void restore() {
        System.setOut(stdout);
    }

    private static Debug contextDebug() {
        BitSet flags = new BitSet();
        flags.set(Debug.OPTS_CAT_CONTEXT);
        return new Debug(flags);
    }

    @Test
    public void setCategoryPrintsMessageAndBytes() {
        Debug debug = contextDebug();

        debug.out(Debug.OPTS_CAT_CONTEXT, "context established");
        // Bytes are expected as uppercase two-digit hex separated by spaces, so 0xAB must appear
        // as AB.
        debug.out(Debug.OPTS_CAT_CONTEXT, new byte[] { 0x01, (byte) 0xAB, 0x41 });
        String out = captured.toString();
        assertTrue(out, out.contains("context established"));
        assertTrue(out, out.contains("01 AB 41"));
    }

    @Test
    public void unsetCategoryPrintsNothing() {
        Debug debug = contextDebug();

        // WRAP is not in the BitSet, so neither the message nor the bytes may reach the buffer.
        debug.out(Debug.OPTS_CAT_WRAP, "wrapped");
        debug.out(Debug.OPTS_CAT_WRAP, new byte[] { 0x01 });
        assertEquals("", captured.toString());
    }

    @Test
    public void allTurnsEveryCategoryOnAndOff() {
        Debug debug = new Debug(new BitSet());
        assertFalse(debug.on());

        debug.set(Debug.OPTS_ALL);
        // The loop assumes the category constants are consecutive ints running from
        // OPTS_CAT_APPLICATION up to OPTS_CAT_QOP.
        for (int option = Debug.OPTS_CAT_APPLICATION; option <= Debug.OPTS_CAT_QOP; option++) {
            assertTrue(debug.on(option));
        }
        debug.out(Debug.OPTS_CAT_QOP, "qop");
        assertTrue(captured.toString().contains("qop"));

        debug.unset(Debug.OPTS_ALL);
        assertFalse(debug.on());
        for (int option = Debug.OPTS_CAT_APPLICATION; option <= Debug.OPTS_CAT_QOP; option++) {
            assertFalse(debug.on(option));
        }
    }
}
