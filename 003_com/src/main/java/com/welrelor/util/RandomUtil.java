package com.welrelor.util;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Random names and tokens (file names, session secrets, ids), and the check character that
 * follows a number-derived id.
 */
public class RandomUtil {

    private static final String LETTERS_AND_DIGITS = "abcdefghijklmnopqrstuvwxyz0123456789";

    private static final String CHECK_CHARS = "0123456789ABCDEFGHJKLMNPQRSTUVWXYZ";

    private static final Random random = new SecureRandom();

    /**
     * A string of <code>length</code> random lower-case letters and digits.
     */
    public static String randomString(int length) {
        StringBuffer buf = new StringBuffer(length);
        for (int i = 0; i < length; i++)
            buf.append(LETTERS_AND_DIGITS.charAt(random.nextInt(LETTERS_AND_DIGITS.length())));
        return buf.toString();
    }

    /**
     * A random token of <code>length</code> upper-case hexadecimal digits.
     */
    public static String randomToken(int length) {
        StringBuffer buf = new StringBuffer(length);
        for (int i = 0; i < length; i++)
            buf.append(Character.toUpperCase(Character.forDigit(random.nextInt(16), 16)));
        return buf.toString();
    }

    /**
     * The check character of a value derived from an id.
     */
    public static String checkSuffix(int value) {
        return String.valueOf(CHECK_CHARS.charAt(Math.abs(value % CHECK_CHARS.length())));
    }

    /**
     * The value that follows a prefix derived from <code>seed</code>.
     */
    public static String fromSeed(int seed) {
        return checkSuffix(seed);
    }

    /**
     * Index (0..6) of a Calendar.DAY_OF_WEEK value.
     */
    public static int indexOfWeekDay(int weekDay) {
        return DateUtil.indexOfWeekDay(weekDay);
    }
}
