package com.welrelor.util;

/**
 * Base64 under the name that the newer code calls it by (its encode and decode are Base64's),
 * and hex text to bytes.
 */
public class ByteEncoder extends Base64 {

    /**
     * The bytes that a text of hex digit pairs stands for.
     */
    public static byte[] toBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
