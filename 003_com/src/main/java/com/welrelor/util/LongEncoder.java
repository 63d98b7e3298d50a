/*
 * Encodes a long as text: its top codeWords bits, four in each wrapper, give the character count,
 * and each character is a successive low-order bit group added to a base code.
 */
package com.welrelor.util;

public class LongEncoder {

    public static String encodeAlpha(long number) {
        return encodeBits(number, 4, 0x61, 5);
    }

    public static String encodeRaw(long number) {
        return encodeBits(number, 4, 0, 7);
    }

    public static String encodeDash(long number) {
        return encodeBits(number, 4, 0x2d, 7);
    }

    public static String encodeBits(long number, int codeWords, int indexRadix, int digitBits) {
        StringBuffer buf = new StringBuffer();
        long n = number >>> (64 - codeWords);
        for (int i=0; i < n; i++) {
            // For encodeAlpha, a group value of 1 becomes 0x61 + 1, which is 'b'.
            long x = (number >> (i*digitBits)) & ((1L << digitBits) - 1L);
            buf.append((char)(indexRadix + x));
        }
        return buf.toString();
    }    

}
