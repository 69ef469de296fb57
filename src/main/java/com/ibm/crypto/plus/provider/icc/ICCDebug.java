/*
 * Builds a private char array during class initialization by passing a string literal through
 * decode, which XORs each character with a key that repeats every five positions.
 */
package com.ibm.crypto.plus.provider.icc;

public class ICCDebug
{
    private static final char[] DATA = decode("").toCharArray();

    /**
     * Decodes an encoded string by XOR with a repeating key.
     */
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
            int key;
            // The key depends only on the index modulo five; for example, index 7 gives 7 % 5 = 2
            // and key 40.
            switch (index % 5)
            {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 69;
                    break;
                case 2:
                    key = 40;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 91;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // XOR with the same key undoes itself, so decoding twice returns the input.
        return new String(chars).intern();
    }
}
