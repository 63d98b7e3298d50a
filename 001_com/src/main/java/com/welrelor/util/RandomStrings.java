package com.welrelor.util;

import java.security.SecureRandom;

/**
 * Random strings of letters and digits (passwords, tokens, unique name parts), and numbers
 * written with the same letters.
 */
public class RandomStrings {
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    public static String generate(int length) {
        StringBuffer s = new StringBuffer(length);
        for (int i = 0; i < length; i++) {
            s.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return s.toString();
    }

    public static String random(int length) {
        return generate(length);
    }

    public static String randomString(int length) {
        return generate(length);
    }

    /**
     * The letter standing for n, counted round the alphabet.
     */
    public static char charFor(int n) {
        return CHARS.charAt(Math.abs(n % CHARS.length()));
    }

    /**
     * Writes the number in base 36 with the letters of this class.
     */
    public static String fromInt(int n) {
        long v = n & 0xffffffffL;
        StringBuffer s = new StringBuffer();
        do {
            s.insert(0, CHARS.charAt((int) (v % CHARS.length())));
            v /= CHARS.length();
        } while (v > 0);
        return s.toString();
    }

    public static String encodeNumber(int n) {
        return fromInt(n);
    }
}
