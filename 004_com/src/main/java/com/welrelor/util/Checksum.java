package com.welrelor.util;

import java.security.SecureRandom;

/**
 * Random names, ids and tokens (the random strings of RandomStrings under the names that the
 * newer server's callers use), and the check character that follows a string whose character
 * codes add up to a sum (registration tickets, checksummed ids).
 */
public class Checksum extends RandomStrings {

    private static final String CHECK_CHARS = "0123456789ABCDEFGHJKLMNPQRSTUVWXYZ";

    private static final String HEX = "0123456789abcdef";

    private static final SecureRandom random = new SecureRandom();

    /**
     * The check character of a sum of character codes.
     */
    public static char toChar(int sum) {
        return CHECK_CHARS.charAt(Math.abs(sum % CHECK_CHARS.length()));
    }

    public static char computeCheckDigit(int sum) {
        return toChar(sum);
    }

    public static char checksumOf(int sum) {
        return toChar(sum);
    }

    public static char encode(int sum) {
        return toChar(sum);
    }

    /**
     * A random string of <code>length</code> letters and digits.
     */
    public static String format(int length) {
        return generate(length);
    }

    public static String generateToken(int length) {
        return generate(length);
    }

    public static String generateId(int length) {
        return generate(length);
    }

    public static String randomText(int length) {
        return generate(length);
    }

    public static String randomId(int length) {
        return generate(length);
    }

    /**
     * A random string of <code>length</code> hexadecimal digits.
     */
    public static String randomHex(int length) {
        StringBuffer s = new StringBuffer(length);
        for (int i = 0; i < length; i++) {
            s.append(HEX.charAt(random.nextInt(HEX.length())));
        }
        return s.toString();
    }
}
