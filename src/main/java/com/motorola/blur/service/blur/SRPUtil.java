/*
 * Static helpers that turn bytes into lowercase hex or Base64, read hex back into bytes, and
 * compare two byte arrays in constant time; WSRequest.signBody uses tob64 for the body hash.
 */
package com.motorola.blur.service.blur;

import java.security.MessageDigest;
import java.util.Base64;

/** Encodings used by the SRP login and the request signatures. */
public class SRPUtil {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String tohex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Each byte gives two digits, high nibble first; the 0xf mask drops the sign extension
            // of negative bytes, so the byte -1 becomes "ff" rather than a negative index.
            sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
        }
        return sb.toString();
    }

    public static byte[] fromhex(String hex) {
        // An odd-length input silently drops its last digit; a pair that is not hex throws
        // NumberFormatException.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    public static String tob64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** Whether both hold the same bytes (compared in constant time). */
    public static boolean matches(byte[] a, byte[] b) {
        return MessageDigest.isEqual(a, b);
    }
}
