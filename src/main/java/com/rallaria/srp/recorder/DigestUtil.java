/*
 * Computes a lowercase hex string of a MessageDigest hash over a byte array, and fills a 256-entry
 * table at class load by shifting and XORing each byte value bit by bit.
 */
package com.rallaria.srp.recorder;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hex digest helper with a CRC-64 lookup table.
 */
public class DigestUtil {
    public static final char[] hexChars = new char[] { '0', '1', '2', '3',
            '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    public static long[] crcTable = new long[256];

    /**
     * Each entry i takes eight right shifts of i, XORing in the constant whenever the low bit was
     * 1, and keeps the value left after the eighth step.
     */
    static
    {
        for (int i = 0; i < 256; ++i)
        {
            long k = i;
            for (int j = 0; j < 8; ++j)
            {
                k = ((k & 1) != 0) ? (k >> 1) ^ -7661587058870466123L : k >> 1;
                crcTable[i] = k;
            }
        }
    }

    /**
     * Returns null for null or empty input, for an empty digest, or when the named algorithm is
     * not available.
     */
    public static String digestToHex(byte[] target, String algorithm) {
        if (target == null || target.length == 0) {
            return null;
        }
        byte[] digest = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
            messageDigest.update(target);
            digest = messageDigest.digest();

            if (digest == null || digest.length == 0) {
                return null;
            }

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }

        char[] result = new char[digest.length * 2];

        // Each byte fills two chars, high nibble first: byte -89 (0xA7) masks to 0xA and then 0x7,
        // giving "a7".
        for (int i = 0; i < digest.length; ++i) {
            byte value = digest[i];
            result[i * 2 + 1] = hexChars[value & 0xf];
            result[i * 2] = hexChars[(value >>> 4) & 0xf];
        }
        return new String(result);
    }
}
