package com.welrelor.util;

/**
 * Takes a long number and encodes it as a short string: the top bits hold the
 * number of characters, the lower bits hold the characters themselves.
 *
 */
public class LongEncoder {
    /**
     * Converts a long number into a string of characters, each taken from
     * bitsPerPosition bits of the value and offset by firstValue.
     *
     * @param bits Value to encode.
     * @param bytesPerLong Number of high bits holding the character count.
     * @param firstValue First value in the encoding.
     * @param bitsPerPosition Number of bits per position.
     *
     * @return The encoded string.
     */
    public static String encodeBits(long bits, int bytesPerLong,
        int firstValue, int bitsPerPosition) {
        StringBuffer result = new StringBuffer();

        // Despite its name, bytesPerLong counts the high bits holding the length. For
        // encodeLowercase, (2L << 60) | (1 << 5) has length 2 and 5-bit digits 0 and 1, giving
        // "ab".
        for (int i = 0; i < (bits >>> (64 - bytesPerLong)); i++) {
            // Each digit is masked to bitsPerPosition bits and offset by firstValue.
            int curr = (int) (firstValue +
                ((bits >> (i * bitsPerPosition)) &
                    ((1L << bitsPerPosition) - 1)));
            result.append((char) curr);
        }

        return result.toString();
    }

    public static String encodeSymbols(long bits) {
        return encodeBits(bits, 4, '-', 7);
    }

    public static String encodeDefault(long bits) {
        return encodeBits(bits, 4, 0, 7);
    }

    public static String encodeLowercase(long bits) {
        return encodeBits(bits, 4, 'a', 5);
    }

    /**
     * The hidden-strings form of 003's callers: decodes nothing, gives the number back as
     * text.
     */
    public static String decode(long bits) {
        return Long.toString(bits);
    }

    /** As decode. */
    public static String decodeAlt(long bits) {
        return Long.toString(bits);
    }
}
