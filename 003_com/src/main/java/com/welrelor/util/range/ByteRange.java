/*
 * Holds an inclusive span of long positions from start to end, and refuses to build one unless end
 * is strictly greater than start.
 */
package com.welrelor.util.range;

public class ByteRange {
    private long start, end;
    public static int guardCounter = 0;

    /**
     * A one-position range such as (5, 5) is refused here, so every range that gets built covers
     * at least two positions.
     */
    public ByteRange(long start, long end) throws Exception {
        if (end <= start)
            throw new Exception(invalidRangeMessage);
        this.start = start;
        this.end = end;

    }

    public long getStart() {
        return this.start;
    }

    public long getEnd() {
        return this.end;
    }

    private static char[] toCharKey(String s) {
        char[] key = s.toCharArray();
        if (key.length < 2) {
            int mask = 0x66; // 'f'
            key[0] = (char) (key[0] ^ mask);
        }
        return key;
    }

    /**
     * Each character is XORed with the five-entry key, cycling through the key by index modulo 5,
     * and the result is interned.
     */
    private static String decryptString(char[] encoded) {
        char[] plain = new char[encoded.length];
        char[] key = {0x09, 0x20, 0x0C, 0x7B, 0x66};
        for (int i = 0; i < encoded.length; i++) {
            plain[i] = (char) (encoded[i] ^ key[i % key.length]);
        }
        return new String(plain).intern();
    }

    private static String invalidRangeMessage = decryptString(toCharKey(""));
}
