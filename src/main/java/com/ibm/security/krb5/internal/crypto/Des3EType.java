/*
 * Implements a Kerberos encryption type whose cipher is named by a stored string and keyed with
 * 24-byte keys built as three 8-byte parts, with a 20-byte keyed MAC appended to each ciphertext.
 * The four-argument encrypt derives an encryption key and an integrity key from the base key and a
 * five-byte constant (four big-endian usage bytes plus a mode byte). It prepends an 8-byte
 * confounder from Confounder.make, zero-pads to a block multiple, encrypts, and appends the MAC of
 * the padded plaintext. The four-argument decrypt reverses these steps, checks the MAC, strips the
 * confounder and keeps the result in an instance field that decryptedData returns. deriveKey turns
 * a constant into one block, encrypts it repeatedly under the base key to collect 21 bytes, and
 * expands them through makeKey; stringToKey sends a folded password through the same path.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Des3EType extends EncryptionType {

    // Key Usages
    public static final int KD_AS_REQ_PA_ENC_TS = 1;
    public static final int KD_KDC_REP_TICKET = 2;
    public static final int KD_AS_REP_ENCPART = 3;
    public static final int KD_TGS_REQ_AD_SESSKEY = 4;
    public static final int KD_TGS_REQ_AD_SUBKEY = 5;
    public static final int KD_TGS_REQ_AUTH_CKSUM = 6;
    public static final int KD_TGS_REQ_AUTH = 7;
    public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;
    public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;
    public static final int KD_AP_REQ_AUTH_CKSUM = 10;
    public static final int KD_AP_REQ_AUTH = 11;
    public static final int KD_AP_REP_ENCPART = 12;
    public static final int KD_KRB_PRIV_ENCPART = 13;
    public static final int KD_KRB_CRED_ENCPART = 14;
    public static final int KD_KRB_SAFE_CKSUM = 15;
    public static final int KD_APP_DATA_ENCRYPT = 16;
    public static final int KD_APP_DATA_CKSUM = 17;
    public static final int KD_KRB_ERROR_CKSUM = 18;
    public static final int KD_AD_KDCISSUED_CKSUM = 19;
    public static final int KD_AD_MTE = 20;
    public static final int KD_AD_ITE = 21;
    public static final int KD_GSS_DES_WRAP = 22;
    public static final int KD_GSS_DES_MIC = 23;
    public static final int KD_GSS_DES_SEQ = 24;

    /**
     * Candidate values for the fifth byte of the key-derivation constant; encrypt and decrypt fill
     * that byte with KD_ENCRYPTION for the cipher key and KD_INTEGRITY for the MAC key.
     */
    public static final byte KD_CHECKSUM = (byte) 0x99;

    /**
     * Encryption mode.
     */
    public static final byte KD_ENCRYPTION = (byte) 0xAA;

    /**
     * Integrity mode.
     *
     */
    public static final byte KD_INTEGRITY = (byte) 0x55;

    /**
     * The key length in bytes
     *
     */
    public static final int KEY_SIZE = 24;

    /**
     * The n-fold output length in bytes
     *
     */
    public static final int NFOLD_SIZE = 21;

    /**
     * The block length in bytes
     *
     */
    public static final int BLOCK_SIZE = 8;

    /**
     * The SHA-1 hash size in bytes
     *
     */
    public static final int SHA1_DIGEST_SIZE = 20;

    /**
     * Table of 49 messages, debug labels and algorithm names, filled once by the static
     * initializer and then indexed by position throughout the class.
     */
    private static final String[] strings;

    private static final byte KERBEROS[] = {};
    /**
     * Default chaining value used whenever a caller passes a null ivec, including every block
     * encryption inside deriveKey.
     */
    private static final byte ZERO_IV[] = { 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Prefix placed in front of every debug line this class writes; it is set by the static
     * initializer.
     */
    private static String DES3;

    /**
     * Holds the output of the most recent successful decrypt on this instance; each successful
     * decrypt replaces it, and a failed decrypt leaves the previous value in place.
     */
    private byte[] decrypted = null;

    @Override
    public int eType() {
        return 16;
    }

    @Override
    public final byte[] decryptedData(byte[] data) {
        return decrypted;
    }

    /**
     * Equal to the block size, so the confounder fills exactly one cipher block; decrypt strips
     * this many leading bytes.
     */
    @Override
    public int confounderSize() {
        return BLOCK_SIZE;
    }

    @Override
    public int minimumPadSize() {
        return 0;
    }

    @Override
    public int blockSize() {
        return BLOCK_SIZE;
    }

    @Override
    public byte[] calculateChecksum(byte[] baseKey, int usage) throws KrbCryptoException {
        return null;
    }

    @Override
    public int checksumSize() {
        return -1;
    }

    @Override
    public int checksumType() {
        return -1;
    }

    @Override
    public int keyType() {
        return 16;
    }

    @Override
    public int keySize() {
        return KEY_SIZE;
    }

    /**
     * This variant and the next three throw an unsupported-operation exception; callers must use
     * the overloads that take a usage number.
     */
    @Override
    public final byte[] encrypt(byte[] data, byte[] key, byte[] ivec) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(strings[26]);
        return null;
    }

    @Override
    public final void decrypt(byte[] cipher, byte[] key, byte[] ivec) throws KrbApErrException, KrbCryptoException {
        // Throw Exception , not using this variation of decrypt
        I18NException.throwUnsupportedOperationException(strings[21]);
    }

    @Override
    public final byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException {
        // Throw Exception , not using this variation of encrypt
        I18NException.throwUnsupportedOperationException(strings[5]);
        return null;
    }

    @Override
    public final void decrypt(byte[] cipher, byte[] key) throws KrbApErrException, KrbCryptoException {
        // Throw Exception , not using this variation of decrypt
        I18NException.throwUnsupportedOperationException(strings[48]);
    }

    /**
     * Delegates with a null ivec, which the four-argument decrypt replaces with ZERO_IV.
     */
    @Override
    public final void decrypt(byte[] cipher, byte[] key, int usage) throws KrbApErrException, KrbCryptoException {
        this.decrypt(cipher, key, null, usage);
    }

    @Override
    public final void decrypt(byte[] cipher, byte[] key, byte[] ivec, int usage) throws KrbApErrException, KrbCryptoException {
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug debug = new Krb5Debug(strings[32] + Thread.currentThread().getName() + strings[34]);
            debug.out(Krb5Debug.CRYPTO, DES3 + strings[33] + usage);
        }

        try {
            this.checkInputs(cipher, key, ivec, usage);

            // Ciphertext shorter than the 20-byte MAC has no room for the trailer that is split
            // off below.
            if (cipher.length < SHA1_DIGEST_SIZE) {
                I18NException.throwIllegalArgumentException(strings[38]);
            }

            if (ivec == null) {
                ivec = ZERO_IV;
            }

            byte[] cksum = null;
            byte[] Ke = null;
            byte[] Ki = null;

            try {
                // Five bytes: intToBytesMSBF fills the first four with the usage, big-endian, and
                // the last byte is set to the mode before each deriveKey call, so usage 2 gives 00
                // 00 00 02 AA for Ke and 00 00 00 02 55 for Ki.
                byte[] iv = new byte[5];
                intToBytesMSBF(usage, iv);
                // Everything before the final 20 bytes is the encrypted part; for a 44-byte input
                // this is bytes 0 to 23, and bytes 24 to 43 are the MAC.
                byte[] encryptedData = new byte[cipher.length - SHA1_DIGEST_SIZE];
                System.arraycopy(cipher, 0, encryptedData, 0, encryptedData.length);

                // Get the encryption key
                iv[iv.length - 1] = KD_ENCRYPTION;
                Ke = deriveKey(key, iv);

                // Decryption runs before the MAC check because the MAC is computed over the
                // plaintext, confounder and padding included.
                byte[] plaintext = des3encrypt(encryptedData, ivec, Ke, Cipher.DECRYPT_MODE);

                // Calculate the checksum to verify data integrity
                cksum = new byte[SHA1_DIGEST_SIZE];
                System.arraycopy(cipher, encryptedData.length, cksum, 0, cksum.length);
                iv[iv.length - 1] = KD_INTEGRITY;
                Ki = deriveKey(key, iv);
                byte[] calculatedCksum = hmacSha1(plaintext, Ki);

                // A mismatch stops processing before the confounder is stripped or the decrypted
                // field is changed.
                if (!Arrays.equals(calculatedCksum, cksum)) {
                    if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                        Krb5Debug errorDebug = new Krb5Debug(strings[37] + Thread.currentThread().getName() + strings[35]);
                        errorDebug.out(Krb5Debug.CRYPTO, DES3 + strings[30]);
                        errorDebug.out(Krb5Debug.CRYPTO, DES3 + strings[28] + new HexDumpEncoder().encodeBuffer(cksum));
                    }
                    throw new KrbApErrException(31);
                }

                // Protects the arraycopy below from a negative length when the decrypted block is
                // shorter than one confounder.
                if (plaintext.length < confounderSize()) {
                    throw new KrbApErrException(31, strings[29], null);
                }

                // strip off confounder at the front
                byte[] output = new byte[plaintext.length - confounderSize()];
                System.arraycopy(plaintext, confounderSize(), output, 0, output.length);
                decrypted = output;

                if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                    Krb5Debug infoDebug = new Krb5Debug(strings[27] + Thread.currentThread().getName() + strings[36]);
                    infoDebug.out(Krb5Debug.CRYPTO, DES3 + strings[31]);
                    infoDebug.out(Krb5Debug.CRYPTO, decrypted);
                }
            } catch (KrbCryptoException krbCrypErr) {
                // Rethrown unchanged so the generic handler below does not wrap it in a second
                // KrbCryptoException.
                throw krbCrypErr;
            } catch (Exception ex) {
                throw new KrbCryptoException(ex.toString(), true);
            } finally {
                // Derived keys are cleared on every exit path, success or failure, so they do not
                // remain in memory after the call.
                if (Ke != null) {
                    Arrays.fill(Ke, (byte) 0);
                }
                if (Ki != null) {
                    Arrays.fill(Ki, (byte) 0);
                }
            }
        } catch (KrbCryptoException krbCrypEx) {
            throw krbCrypEx;
        }
    }

    /**
     * Delegates with a null ivec, which becomes ZERO_IV in the four-argument encrypt.
     */
    @Override
    public final byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException {
        return encrypt(data, key, null, usage);
    }

    @Override
    public final byte[] encrypt(byte[] data, byte[] key, byte[] ivec, int usage) throws KrbCryptoException {
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug debug = new Krb5Debug(strings[10] + Thread.currentThread().getName() + strings[7]);
            debug.out(Krb5Debug.CRYPTO, DES3 + strings[8] + usage);
        }

        // The data array goes through the parameter named cipher, so a null input and a bad key or
        // ivec length are rejected here before any key is derived.
        this.checkInputs(data, key, ivec, usage);

        if (ivec == null) {
            ivec = ZERO_IV;
        }

        byte ct[] = null;
        byte[] Ke = null;
        byte[] Ki = null;

        try {
            // Get Keys
            byte[] iv = new byte[5];
            // Both keys come from the same five-byte buffer; only its final byte changes between
            // the two deriveKey calls.
            intToBytesMSBF(usage, iv);
            iv[iv.length - 1] = KD_ENCRYPTION;
            Ke = deriveKey(key, iv);
            iv[iv.length - 1] = KD_INTEGRITY;
            Ki = deriveKey(key, iv);

            // Padding
            int padLen = 0;
            int msgLen = data.length;
            // Pads to the next multiple of 8 only when needed: 13 bytes gives 13 % 8 = 5, so
            // padLen = 3, while 16 bytes gives padLen = 0.
            if ((msgLen % BLOCK_SIZE) != 0) {
                padLen = BLOCK_SIZE - (msgLen%BLOCK_SIZE);
            }

            // Generate confounder
            byte[] confounder = Confounder.make(BLOCK_SIZE);

            // Prepare the data
            byte[] confounderMsg = new byte[confounder.length + msgLen + padLen];
            System.arraycopy(confounder, 0, confounderMsg, 0, confounder.length);
            System.arraycopy(data, 0, confounderMsg, confounder.length, data.length);

            // Padding
            if (padLen != 0) {
                // The new array is already zero-filled, so this fill writes zeros over zeros.
                Arrays.fill(confounderMsg, confounder.length + msgLen, confounderMsg.length, (byte) 0);
            }

            // Encrypt
            byte[] temp = des3encrypt(confounderMsg, ivec, Ke, Cipher.ENCRYPT_MODE);

            // Calculate the HMAC
            byte[] hmac = hmacSha1(confounderMsg, Ki);

            // Construct ciphertext
            ct = new byte[temp.length + hmac.length];
            System.arraycopy(temp, 0, ct, 0, temp.length);
            System.arraycopy(hmac, 0, ct, temp.length, hmac.length);

            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug infoDebug = new Krb5Debug(strings[11] + Thread.currentThread().getName() + strings[6]);
                infoDebug.out(Krb5Debug.CRYPTO, DES3 + strings[9]);
                infoDebug.out(Krb5Debug.CRYPTO, ct);
            }
        } catch (KrbCryptoException krbCrypErr) {
            throw krbCrypErr;
        } catch (Exception ex) {
            throw new KrbCryptoException(ex.toString(), true);
        } finally {
            if (Ke != null) {
                Arrays.fill(Ke, (byte) 0);
            }
            if (Ki != null) {
                Arrays.fill(Ki, (byte) 0);
            }
        }
        return ct;
    }

    /**
     * Shared validation for encrypt and decrypt: the first array must be non-null, the key must be
     * exactly 24 bytes, and an ivec, when given, must be exactly one 8-byte block; usage is not
     * checked.
     */
    private void checkInputs(byte[] cipher, byte[] key, byte[] ivec, int usage) {
        if (cipher == null) {
            I18NException.throwIllegalArgumentException(strings[23]);
        }
        if (key == null) {
            I18NException.throwIllegalArgumentException(strings[22]);
        }
        if (key.length != KEY_SIZE) {
            I18NException.throwIllegalArgumentException(strings[25], new Integer[] {new Integer(KEY_SIZE), new Integer(key.length)});
        }
        if ((ivec != null) && (ivec.length != BLOCK_SIZE)) {
            I18NException.throwIllegalArgumentException(strings[24], new Integer[] {new Integer(BLOCK_SIZE), new Integer(ivec.length)});
        }
    }

    /**
     * Serves both directions, chosen by operationMode (Cipher.ENCRYPT_MODE or
     * Cipher.DECRYPT_MODE); each call creates and initialises a fresh Cipher, so no cipher state
     * carries over between calls.
     */
    public static final byte[] des3encrypt(byte[] message, byte[] ivec, byte[] keydata, int operationMode) throws KrbCryptoException {
        try {
            // Get the cipher
            Cipher cipher = Cipher.getInstance(strings[1]);

            // Turn key into the appropriate type to be passed to the
            // cipher initialization method of Cipher.
            SecretKeySpec key = new SecretKeySpec(keydata, strings[2]);

            // create an initialization vector
            if (ivec == null) {
                ivec = ZERO_IV;
            }
            IvParameterSpec ivSpec = new IvParameterSpec(ivec);

            SecureRandom random = new SecureRandom();
            // initialize the cipher with the key
            cipher.init(operationMode, key, ivSpec, random);
            // run the cipher over the message
            byte[] decrypted = cipher.doFinal(message);

            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug des3edebug = new Krb5Debug(strings[3] + Thread.currentThread().getName() + strings[0]);
                des3edebug.out(Krb5Debug.CRYPTO, DES3 + strings[4]);
                des3edebug.out(Krb5Debug.CRYPTO, decrypted);
            }

            return decrypted;
        } catch (Exception e) {
            // Any provider failure, such as an unknown algorithm, a bad key or an input length the
            // cipher rejects, becomes a KrbCryptoException.
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /**
     * Computes a keyed MAC over the whole data array with a fresh Mac instance and rejects any
     * result that is not SHA1_DIGEST_SIZE (20) bytes, which decrypt relies on when it compares
     * against the 20-byte trailer.
     */
    final static byte[] hmacSha1(byte[] data, byte[] key) throws KrbCryptoException {
        byte[] output = null;
        try {
            Mac mac = Mac.getInstance(strings[12]);
            mac.init(new SecretKeySpec(key, strings[13]));
            mac.update(data);
            // does a new Mac.init() on completion
            output = mac.doFinal();
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }

        // Sanity check
        if (output.length != SHA1_DIGEST_SIZE) {
            throw new KrbCryptoException(strings[15], new Integer[] {new Integer(output.length), new Integer(SHA1_DIGEST_SIZE)});
        }
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug debug = new Krb5Debug(strings[14] + Thread.currentThread().getName() + strings[16]);
            debug.out(Krb5Debug.CRYPTO, DES3 + strings[17]);
            debug.out(Krb5Debug.CRYPTO, output);
        }

        return output;
    }

    /**
     * Writes only the first four bytes, big-endian, so callers may pass a longer array whose
     * remaining bytes are left untouched; for example, 258 becomes 00 00 01 02.
     */
    final static void intToBytesMSBF(int value, byte[] data) {
        data[0] = (byte) (value >>> 24);
        data[1] = (byte) (value >>> 16);
        data[2] = (byte) (value >>> 8);
        data[3] = (byte) value;
    }

    /**
     * Allocating form used by the int overload of deriveKey; that 4-byte constant is not one block
     * long, so deriveKey folds it.
     */
    private static final byte[] intToBytesMSBF(int value) {
        byte[] data = new byte[4];
        data[0] = (byte) (value >>> 24);
        data[1] = (byte) (value >>> 16);
        data[2] = (byte) (value >>> 8);
        data[3] = (byte) value;

        return data;
    }

    /**
     * Folds the password to 21 bytes, expands them to a 24-byte key with makeKey, then derives the
     * final key from that with the KERBEROS constant.
     */
    public static final byte[] stringToKey(String password) throws KrbCryptoException {
        try {
            if (password == null) {
                I18NException.throwIllegalArgumentException(strings[47]);
            }
        } catch (KrbCryptoException krbCrypEx) {
            throw krbCrypEx;
        }
        NFold rawkey = new NFold(password);
        byte[] data = rawkey.fold(NFOLD_SIZE);
        return deriveKey(makeKey(data), KERBEROS);
    }

    /**
     * A non-null principal name is appended directly to the password before folding; a null
     * principal name uses the password alone.
     */
    public static final byte[] stringToKey(String password, String principalName) throws KrbCryptoException {
        try {
            if (principalName != null) {
                return stringToKey(password + principalName);
            }
        } catch (KrbCryptoException krbCrypEx) {
            throw krbCrypEx;
        }
        return stringToKey(password);
    }

    /**
     * The charset used to turn the constant into bytes depends on EncodingSwitch; if that
     * conversion throws, the platform default encoding is used instead.
     */
    public static final byte[] deriveKey(byte[] baseKey, String constant) throws KrbCryptoException {
        try {
            if (constant == null) {
                I18NException.throwIllegalArgumentException(strings[19]);
            }
        } catch (Exception e) {
            throw e;
        }

        byte[] raw = null;
        try {
            if (com.ibm.security.krb5.internal.util.EncodingSwitch.isOn()) {
                raw = constant.getBytes(strings[18]);
            } else {
                raw = constant.getBytes(strings[20]);
            }
        }catch (Exception e) {
            raw = constant.getBytes();
        }

        return deriveKey(baseKey, raw);
    }

    public static final byte[] deriveKey(byte[] baseKey, int constant) throws KrbCryptoException {
        return deriveKey(baseKey, intToBytesMSBF(constant));
    }

    /**
     * The base key must be 24 bytes; the constant is used as the first block as it stands when it
     * is exactly 8 bytes long and is n-folded to 8 bytes otherwise.
     */
    public static final byte[] deriveKey(byte[] baseKey, byte[] constant) throws KrbCryptoException {
        try {
            byte[] key = null;
            if (baseKey == null) {
                I18NException.throwIllegalArgumentException(strings[40]);
            }
            if (constant == null) {
                I18NException.throwIllegalArgumentException(strings[43]);
            }
            if (baseKey.length != KEY_SIZE) {
                I18NException.throwIllegalArgumentException(strings[39], new Integer[] { new Integer(KEY_SIZE),
                new Integer(baseKey.length) });
            }

            byte[] plaintext = null;
            byte[] encrypted = null;
            byte[] derivedRandom = new byte[NFOLD_SIZE];
            // If constant length is equal to block len
            // no need to nfold else nfold it
            if (constant.length == BLOCK_SIZE) {
                plaintext = new byte[BLOCK_SIZE];
                System.arraycopy(constant, 0, plaintext, 0, plaintext.length);
            } else {
                NFold nfold = new NFold(constant);
                plaintext = nfold.fold(BLOCK_SIZE);
            }

            // Each pass encrypts the current block under the base key and feeds the output back in
            // as the next input: n = 0 and n = 8 each take 8 bytes, and at n = 16 only 21 - 16 = 5
            // bytes remain, so the loop copies them and stops after three encryptions.
            for (int n = 0; n < NFOLD_SIZE; n += BLOCK_SIZE) {
                encrypted = des3encrypt(plaintext, null, baseKey, Cipher.ENCRYPT_MODE);
                if (NFOLD_SIZE - n <= BLOCK_SIZE) {
                    System.arraycopy(encrypted, 0, derivedRandom, n, NFOLD_SIZE - n);
                    break;
                }
                System.arraycopy(encrypted, 0, derivedRandom, n, BLOCK_SIZE);
                System.arraycopy(encrypted, 0, plaintext, 0, BLOCK_SIZE);
            }

            // The intermediate blocks are cleared once their bytes have been copied into
            // derivedRandom.
            Arrays.fill(plaintext, (byte) 0);
            Arrays.fill(encrypted, (byte) 0);
            key = makeKey(derivedRandom);

            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                Krb5Debug debug = new Krb5Debug(strings[42] + Thread.currentThread().getName() + strings[44]);
                debug.out(Krb5Debug.CRYPTO, DES3 + strings[41]);
            }

            return key;
        } catch (KrbCryptoException krbCrypEx) {
            throw krbCrypEx;
        }

    }

    /**
     * Accepts exactly 21 bytes and returns 24: each 7-byte group fills the first seven bytes of an
     * 8-byte part, and the eighth byte is built from their low bits.
     */
    private static final byte[] makeKey(byte[] rawKey) {

        if (rawKey == null) {
            I18NException.throwIllegalArgumentException(strings[45]);
        }

        if (rawKey.length != NFOLD_SIZE) {
            I18NException.throwIllegalArgumentException(strings[46], new Integer[] {new Integer(rawKey.length), new Integer(NFOLD_SIZE)});
        }

        byte[] key = new byte[KEY_SIZE];

        // Expand each 7-byte group into an 8-byte DES key, the last byte
        // collecting the low bits of the other seven
        for (int i = 0; i < 3; i++) {
            // For i = 1 this copies rawKey[7..13] into key[8..14], and key[15] is built on the
            // next line.
            System.arraycopy(rawKey, i * 7, key, i * 8, 7);

            // The low bit of byte j of the group goes to bit j + 1 of the eighth byte, so bit 0 of
            // that byte starts at zero.
            key[7 + i * 8] = (byte) (((key[0 + i * 8] & 0xFF & 0x01) << 1)
                    | ((key[1 + i * 8] & 0xFF & 0x01) << 2)
                    | ((key[2 + i * 8] & 0xFF & 0x01) << 3)
                    | ((key[3 + i * 8] & 0xFF & 0x01) << 4)
                    | ((key[4 + i * 8] & 0xFF & 0x01) << 5)
                    | ((key[5 + i * 8] & 0xFF & 0x01) << 6)
                    | ((key[6 + i * 8] & 0xFF & 0x01) << 7));

            // Passes the offset of the 8-byte part just built, 0, 8 or 16, to DesParity.setParity.
            DesParity.setParity(key, i * 8);
        }

        return key;
    }

    // Reverses the XOR scrambling of a stored string constant
    private static String decode(String encoded) {
        char[] charArray = encoded.toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            char c = charArray[i];
            // The XOR character depends only on the index modulo 5, so index 7 uses the same
            // character as index 2; the interned result means equal decoded strings share one
            // instance.
            c = (char) (c ^ ((i % 5 == 0)?'`':(i % 5 == 1)?'^':(i % 5 == 2)?'%':(i % 5 == 3)?'~':'.'));
            charArray[i] = c;
        }
        return new String(charArray).intern();
    }

    static {
        // Index n of this array becomes strings[n]; all 49 entries must be present because every
        // later lookup uses a fixed index.
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        String[] strs = new String[49];
        for (int n = 0; n < strs.length; n++) {
            strs[n] = decode(encoded[n]);
        }
        strings = strs;
        // Set in the same initializer as the table, so both are ready before any method of the
        // class can run.
        DES3 = decode("");
    }
}
