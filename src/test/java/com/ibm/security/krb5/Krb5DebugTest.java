/*
 * Tests Krb5Debug by swapping System.out and System.err for buffers around each test. It expects
 * the label and messages on out and exception stack traces on err. Enabled categories are read
 * through the static on methods.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class Krb5DebugTest {

    private final PrintStream stdout = System.out;
    private final PrintStream stderr = System.err;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    /**
     * A new instance is made for each test, and its label is expected to appear in what it prints.
     */
    private final Krb5Debug debug = new Krb5Debug("krb-label");

    // Krb5Debug's flags are static: every test starts and ends with all off.
    @Before
    public void capture() {
        debug.set(Krb5Debug.OFF);
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @After
    public void restore() {
        System.setOut(stdout);
        System.setErr(stderr);
        debug.set(Krb5Debug.OFF);
    }

    @Test
    public void setCategoryPrintsLabelMessageAndBytes() {
        debug.set(Krb5Debug.CRYPTO);
        assertTrue(Krb5Debug.on(Krb5Debug.CRYPTO));
        assertFalse(Krb5Debug.on(Krb5Debug.KDC));

        debug.out(Krb5Debug.CRYPTO, "key derived");
        debug.out(Krb5Debug.CRYPTO, new byte[] { 0x0F, 0x10, 0x7E });
        // KDC was never set, so this line must not reach the buffer.
        debug.out(Krb5Debug.KDC, "not shown");
        String printed = out.toString();
        assertTrue(printed, printed.contains("krb-label"));
        assertTrue(printed, printed.contains("key derived"));
        assertTrue(printed, printed.contains("0F 10 7E"));
        assertFalse(printed, printed.contains("not shown"));
    }

    @Test
    public void exceptionCategoryPrintsStackTraceWhileOff() {
        assertFalse(Krb5Debug.on());
        // EXCEPTION is expected to print even with every category off: the label goes to out, and
        // the stack trace, which has this test class in its frames, goes to err.
        debug.exception(Krb5Debug.EXCEPTION, new IllegalStateException("bad ticket"));
        assertTrue(out.toString().contains("krb-label"));
        assertTrue(err.toString().contains("IllegalStateException: bad ticket"));
        assertTrue(err.toString().contains("Krb5DebugTest"));
    }

    @Test
    public void offClearsAll() {
        // OFF is expected to clear everything that ALL turned on, including TOOL.
        debug.set(Krb5Debug.ALL);
        assertTrue(Krb5Debug.on(Krb5Debug.TOOL));
        debug.set(Krb5Debug.OFF);
        assertFalse(Krb5Debug.on());
        assertFalse(Krb5Debug.on(Krb5Debug.TOOL));
    }
}
