/*
 * Checks that I18NException passes the major and minor codes through unchanged and puts the
 * looked-up message in the minor string.
 */
package com.ibm.security.jgss.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.ietf.jgss.GSSException;
import org.junit.Test;

public class I18NExceptionTest {

    // A key that the messages lack comes back as itself, with its arguments filled in.
    @Test
    public void missingKeyIsTheMessage() {
        try {
            I18NException.throwGSSException(GSSException.BAD_MECH, 3, "no.such.key");
            fail("no GSSException");
        } catch (GSSException e) {
            assertEquals(GSSException.BAD_MECH, e.getMajor());
            assertEquals(3, e.getMinor());
            assertEquals("no.such.key", e.getMinorString());
        }
        try {
            // The arguments go through MessageFormat, so with the key used as the pattern, 2 and 7
            // fill {0} and {1}.
            I18NException.throwGSSException(GSSException.FAILURE, 0, "read {0} of {1}",
                new Integer[] { 2, 7 });
            fail("no GSSException");
        } catch (GSSException e) {
            assertEquals("read 2 of 7", e.getMinorString());
        }
    }
}
