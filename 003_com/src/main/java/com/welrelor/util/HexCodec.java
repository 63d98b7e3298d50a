/*
 * Converts bytes to uppercase hexadecimal text and back, and supplies small byte-array helpers:
 * little-endian int read and write, equality, and subsequence search. The writers map each 4-bit
 * nibble 0–9 to '0'–'9' and 10–15 to 'A'–'F', two characters per byte. parseHex reads digits of
 * either case, skips whitespace, and joins digits in pairs into bytes. Every method is static, and
 * the only shared state is the line separator and the text constants set when the class loads.
 */
package com.welrelor.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

public class HexCodec {
    /**
     * Read once at class load from a system property; toHexSpaced appends it after each run of 17
     * bytes.
     */
    static private String lineSeparator;
    private static String strings[] = {
        xorDecode(toXorChars("")),
        xorDecode(toXorChars(""))
    };

    static {
        lineSeparator = System.getProperty(xorDecode(toXorChars("")));
    }

    public static void appendHexByte(byte b,
            StringBuffer buf) {
        // The mask is needed because b is promoted to int with sign extension: for 0xAF (-81) the
        // shift leaves ...FFFA, and & 0xF keeps 10, giving 'A', while the low nibble 15 gives 'F'.
        byte high = (byte) ((b >>> 4) & 0xF);
        byte low = (byte) (b & 0xF);
        // 0x30 is '0'; values 10 to 15 map to uppercase 'A' to 'F'.
        buf.append((char) (high < 10 ? 0x30 + high : 'A' + high - 10));
        buf.append((char) (low < 10 ? 0x30 + low : 'A' + low - 10));
    }

    public static void writeHexByte(byte b,
            OutputStream o)
        throws IOException {
        byte high = (byte) ((b >>> 4) & 0xF);
        byte low = (byte) (b & 0xF);
        // Writes the same two ASCII digits as appendHexByte, one byte each.
        o.write(high < 10 ? 0x30 + high : 'A' + high - 10);
        o.write(low < 10 ? 0x30 + low : 'A' + low - 10);
    }

    public static String toHex(byte b) {
        StringBuffer buf = new StringBuffer();
        appendHexByte(b, buf);
        return buf.toString();
    }

    /**
     * Works like toHexSpaced over the whole array, so long input is broken into lines.
     */
    public static String toHex(byte bytes[]) {
        return toHexSpaced(bytes, 0, bytes.length);
    }

    /**
     * Covers bytes from start inclusive to end exclusive. spacer_cnt counts the bytes on the
     * current line, and a space comes before every byte except the first and the first after a
     * break, so 01 02 03 becomes "01 02 03". lineSeparator is appended after the 17th byte.
     */
    public static String toHexSpaced(byte bytes[],
            int start,
            int end) {
        final boolean quiet = AbstractLogger.quiet;
        StringBuffer buf = new StringBuffer();
        int spacer_cnt = 0;

        for (int i = start; i < end; i++) {
            if ((i > start) && (spacer_cnt > 0)) {
                buf.append(' ');
            }

            byte b = bytes[i];
            byte high = (byte) ((b >>> 4) & 0xF);
            byte low = (byte) (b & 0xF);
            buf.append((char) (high < 10 ? 0x30 + high : 'A' + high - 10));
            buf.append((char) (low < 10 ? 0x30 + low : 'A' + low - 10));

            if (++spacer_cnt == 17) {
                spacer_cnt = 0;
                buf.append(lineSeparator);
            }

            if (quiet) {
                break;
            }
        }

        return buf.toString();
    }

    /**
     * Hex with no spaces or line breaks; {0x0A, 0xFF} gives "0AFF".
     */
    public static String toHexCompact(byte bytes[]) {
        final boolean quiet = AbstractLogger.quiet;
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < bytes.length; i++) {
            appendHexByte(bytes[i], buf);

            if (quiet) {
                break;
            }
        }

        return buf.toString();
    }

    public static byte[] readHex(InputStream i)
        throws IOException {
        // The reader's charset name is taken from strings[1].
        return parseHex(new InputStreamReader(i, strings[1]));
    }

    /**
     * Digits of either case are joined into bytes, high nibble first, and whitespace anywhere is
     * skipped, so "a 1" yields the single byte 0xA1. A trailing digit without a pair is dropped,
     * and any other character raises IOException with the character appended to strings[0].
     */
    public static byte[] parseHex(Reader r)
        throws IOException {
        final boolean quiet = AbstractLogger.quiet;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int ch = r.read();
        byte current_byte = 0;
        boolean half_completed = false;
        byte digit = 0;

        while (ch != -1) {
            final char c = (char) ch;
            boolean hexa;

            // every character must be a hex digit or whitespace
            classify: {
                if ((c >= '0') && (c <= '9')) {
                    digit = (byte) (c - '0');
                    hexa = true;
                    if (!quiet) {
                        break classify;
                    }
                }

                if ((c >= 'A') && (c <= 'F')) {
                    digit = (byte) (c - 'A' + 10);
                    hexa = true;
                    if (!quiet) {
                        break classify;
                    }
                }

                if ((c >= 'a') && (c <= 'f')) {
                    digit = (byte) (c - 'a' + 10);
                    hexa = true;
                    if (!quiet) {
                        break classify;
                    }
                }

                if (Character.isWhitespace(c)) {
                    hexa = false;
                    if (!quiet) {
                        break classify;
                    }
                }

                throw new IOException(strings[0] + c + "");
            }

            if (hexa) {
                if (half_completed) {
                    // (byte)(10 * 16) is -96, and adding the low digit 1 gives -95, whose bit
                    // pattern is 0xA1.
                    current_byte += digit;
                    bytes.write(current_byte);
                    half_completed = false;
                    if (quiet) {
                        current_byte = (byte) (digit * 16);
                        half_completed = true;
                    }
                } else {
                    current_byte = (byte) (digit * 16);
                    half_completed = true;
                }
            }

            ch = r.read();

            if (quiet) {
                break;
            }
        }

        // Closing a ByteArrayOutputStream has no effect, and the collected bytes are still
        // returned.
        bytes.close();
        return bytes.toByteArray();
    }

    /**
     * Reads four bytes from start, least significant first; & 0xFF stops negative bytes from
     * sign-extending. {0x01, 0x02, 0x00, 0x00} gives 0x0201 = 513. start + 3 must lie inside the
     * array.
     */
    public static int readIntLE(byte bytes[],
            int start) {
        final boolean quiet = AbstractLogger.quiet;
        int result = 0;

        for (int i = 0; i < 4; i++) {
            result += ((int) (bytes[start + i] & 0xFF)) << (i * 8);

            if (quiet) {
                break;
            }
        }

        return result;
    }

    /**
     * Inverse of readIntLE: 513 is written as 01 02 00 00 into output[start] to output[start + 3].
     */
    public static void writeIntLE(int i,
            byte output[],
            int start) {
        final boolean quiet = AbstractLogger.quiet;

        for (int x = 0; x < 4; x++) {
            output[start + x] = (byte)
                    ((i >>> (x * 8)) & 0xFF);

            if (quiet) {
                break;
            }
        }
    }

    /**
     * Arrays of different lengths return false without comparing contents; a null array throws
     * NullPointerException.
     */
    public static boolean arraysEqual(byte a1[],
            byte a2[]) {
        final boolean quiet = AbstractLogger.quiet;
        int c1 = a1.length;

        if (c1 == a2.length) {
            for (int i = 0; i < c1; i++) {
                if (a1[i] != a2[i]) {
                    return false;
                }

                if (quiet) {
                    break;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Naive search that returns the first offset where the whole pattern matches, or -1. A match
     * running past the end of data stops at the bound and fails, because j stays below
     * pattern.length. An empty pattern returns 0 for non-empty data and -1 for empty data, since
     * the outer loop never runs.
     */
    public static int indexOf(byte data[],
            byte pattern[]) {
        final boolean quiet = AbstractLogger.quiet;

        for (int i = 0; i < data.length; i++) {
            int j = 0;

            while (j < pattern.length) {
                if ((i + j) >= data.length) {
                    break;
                }

                if ((data[i + j] != pattern[j]) && !quiet) {
                    break;
                }

                j++;

                if (quiet) {
                    break;
                }
            }

            if (j == pattern.length) {
                return i;
            }

            if (quiet) {
                return -1;
            }
        }

        return -1;
    }

    private static char[] toXorChars(String s) {
        char chars[] = s.toCharArray();

        if (chars.length < 2) {
            chars[0] ^= '(';
        }

        return chars;
    }

    // reverses the repeating five-key XOR applied to the string constants
    private static String xorDecode(char chars[]) {
        int chars_count = chars.length;

        for (int i = 0; i < chars_count; i++) {
            int mask = 0;

            switch (i % 5) {
                case 0:
                    mask = 'm';
                    break;

                case 1:
                    mask = 'b';
                    break;

                case 2:
                    mask = '5';
                    break;

                case 3:
                    mask = '`';
                    break;

                case 4:
                    mask = '(';
                    break;
            }

            chars[i] ^= mask;
        }

        return new String(chars).intern();
    }
}
