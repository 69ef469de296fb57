/*
 * Tests that TokenHeader writes a token as a 0x60 tag, a DER length, the mechanism OID and the
 * inner token, and that both its byte-array and stream constructors read that form back. The
 * assertMajor helper runs each bad case and checks the GSSException major code, which tells
 * defective tokens apart from general failures.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;
import org.junit.Test;

public class TokenHeaderTest {

    /**
     * The OID bytes as the header is expected to write them, straight after the tag and length.
     */
    private static final byte[] KRB5_OID_DER = {
        0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x12, 0x01, 0x02, 0x02 };

    @Test
    public void roundTripShortToken() throws Exception {
        Oid krb5 = new Oid("1.2.840.113554.1.2.2");
        byte[] token = { 1, 2, 3, 4, 5 };
        TokenHeader header = new TokenHeader(krb5, token);
        byte[] encoded = header.asn1Encode();

        assertEquals(0x60, encoded[0]);
        // 11 OID bytes plus 5 token bytes give 16, below 128, so the length is one short-form byte
        // and the whole encoding is 18 bytes.
        assertEquals(KRB5_OID_DER.length + token.length, encoded[1]);
        assertArrayEquals(KRB5_OID_DER, Arrays.copyOfRange(encoded, 2, 2 + KRB5_OID_DER.length));
        assertArrayEquals(token, Arrays.copyOfRange(encoded, 2 + KRB5_OID_DER.length, encoded.length));
        assertEquals(encoded.length, header.getEncodedLength());

        ByteArrayOutputStream written = new ByteArrayOutputStream();
        header.asn1Encode(written);
        assertArrayEquals(encoded, written.toByteArray());

        TokenHeader parsed = new TokenHeader(encoded, true);
        assertEquals(krb5, parsed.getMechanism());
        assertArrayEquals(token, parsed.getMechToken());
        assertEquals(token.length, parsed.getMechTokenLen());

        // Without the true flag, the stream constructor is expected to read the OID and record the
        // token length but leave the token itself null.
        TokenHeader unread = new TokenHeader(new ByteArrayInputStream(encoded));
        assertEquals(krb5, unread.getMechanism());
        assertEquals(token.length, unread.getMechTokenLen());
        assertNull(unread.getMechToken());
    }

    @Test
    public void roundTripLongTokenUsesLongFormLength() throws Exception {
        Oid krb5 = new Oid("1.2.840.113554.1.2.2");
        byte[] token = new byte[300];
        for (int i = 0; i < token.length; i++) {
            token[i] = (byte) i;
        }
        byte[] encoded = new TokenHeader(krb5, token).asn1Encode();

        // 11 + 300 = 311 needs two bytes, so the long form is 0x82 followed by 0x01 0x37, and the
        // encoding is 4 + 311 = 315 bytes.
        int length = KRB5_OID_DER.length + token.length;
        assertEquals(0x60, encoded[0]);
        assertEquals((byte) 0x82, encoded[1]);
        assertEquals(length, ((encoded[2] & 0xff) << 8) | (encoded[3] & 0xff));
        assertEquals(4 + length, encoded.length);

        TokenHeader parsed = new TokenHeader(new ByteArrayInputStream(encoded), true);
        assertEquals(krb5, parsed.getMechanism());
        assertArrayEquals(token, parsed.getMechToken());
    }

    @Test
    public void errorsCarryTheirMajorCodes() throws Exception {
        Oid krb5 = new Oid("1.2.840.113554.1.2.2");
        byte[] good = new TokenHeader(krb5, new byte[] { 9, 9, 9 }).asn1Encode();
        byte[] wrongTag = good.clone();
        wrongTag[0] = 0x30;
        // Length byte 0x85 announces five length bytes, which the parser is expected to reject as
        // defective.
        byte[] longLength = { 0x60, (byte) 0x85, 0, 0, 0, 0, 1 };

        assertMajor(GSSException.FAILURE, () -> new TokenHeader((byte[]) null, true));
        assertMajor(GSSException.DEFECTIVE_TOKEN, () -> new TokenHeader(wrongTag, true));
        assertMajor(GSSException.DEFECTIVE_TOKEN, () -> new TokenHeader(longLength, true));
        // good is 16 bytes: dropping the last one leaves the contents one byte short of the stated
        // length, and keeping 6 cuts the encoding off inside the OID.
        assertMajor(GSSException.DEFECTIVE_TOKEN,
            () -> new TokenHeader(Arrays.copyOf(good, good.length - 1), true));
        assertMajor(GSSException.DEFECTIVE_TOKEN,
            () -> new TokenHeader(Arrays.copyOf(good, 6), true));
        // Encoding with a null OID or a null token counts as a general FAILURE, not a defective
        // token.
        assertMajor(GSSException.FAILURE, () -> new TokenHeader(null, new byte[] { 1 }).asn1Encode());
        assertMajor(GSSException.FAILURE, () -> new TokenHeader(krb5, null).asn1Encode());
    }

    private interface Action {
        void run() throws GSSException;
    }

    /**
     * fail throws an AssertionError, which the catch does not take, so an action that returns
     * normally fails the test.
     */
    private static void assertMajor(int major, Action action) {
        try {
            action.run();
            fail("no GSSException");
        } catch (GSSException e) {
            assertEquals(major, e.getMajor());
        }
    }
}
