package com.welrelor.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Utilities for dealing with hexadecimal representations of binary data.
 */
public class HexUtils {

    static private String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Check if two byte arrays are equal.
     *
     * @param a
     * @param b
     * @return true if both arrays are equal.
     */
    static public boolean arraysEqual(byte[] a, byte[] b) {
        // Neither array may be null.
        int length = a.length;
        if (length != b.length)
            return false;
        for (int i = 0; i < length; ++i)
            if (a[i] != b[i])
                return false;
        return true;
    }

    /**
     * Store an integer in four bytes in a little-endian fashion.
     *
     * @param value     to store
     * @param buf       byte array
     * @param offset    position in buffer
     */
    static public void writeIntLittleEndian(int value, byte[] buf, int offset) {
        for (int i = 0; i < 4; ++i) {
            // The buffer needs offset + 4 bytes. 0x12345678 is stored as 78 56 34 12.
            buf[i + offset] = (byte)(0xFF & (value >>> (8 * i)));
        }
    }

    /**
     * Extract an integer value from four bytes, in a little-endian fashion.
     *
     * @param buf       byte array
     * @param offset    position in buffer.
     * @return          integer value.
     */
    static public int readIntLittleEndian(byte[] buf, int offset) {
        int result = 0;
        for (int i = 0; i < 4; ++i) {
            // The & 0xFF mask stops a negative byte from sign-extending into the higher bits. 78
            // 56 34 12 reads back as 0x12345678.
            result += (buf[i + offset] & 0xFF) << (8 * i);
        }
        return result;
    }

    /**
     * Parse hexadecimal characters from a reader to a byte array.
     *
     * <p>Whitespace can be included and ignored.
     *
     * @param is
     * @return
     */
    static public byte[] parseHex(Reader is) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        int value = 0;
        byte i = 0;
        int c = is.read();
        char chr;
        boolean digit;
        // True while a high nibble is waiting for its low nibble.
        boolean toWrite = false;
        while (c != -1) {
            chr = (char) c;
            digit = false;
            if ('0' <= chr && chr <= '9') {
                i = (byte) (chr - '0');
                digit = true;
            } else if ('A' <= chr && chr <= 'F') {
                i = (byte) (chr - 'A' + 10);
                digit = true;
            } else if ('a' <= chr && chr <= 'f') {
                i = (byte) (chr - 'a' + 10);
                digit = true;
            } else if (Character.isWhitespace(chr)) {
            } else {
                throw new IOException("Invalid digit: '" + chr + "'");
            }
            // Whitespace can sit between the two digits of one byte, so "A B" gives 0xAB. A lone
            // final digit is never written.
            if (digit) {
                if (toWrite) {
                    // The low nibble completes the byte started by the high nibble.
                    value += i;
                    os.write((byte) value);
                    toWrite = false;
                } else {
                    // The cast keeps the low 8 bits. "F0" gives (byte) 240 = -16, and writing -16
                    // emits 0xF0.
                    value = (byte) (i * 16);
                    toWrite = true;
                }
            }
            c = is.read();
        }
        os.close();
        return os.toByteArray();
    }

    /**
     * Parse hexadecimal characters from an input stream, read as UTF-8,
     * to a byte array.
     *
     * <p>If there is whitespace it is ignored.
     *
     * @param is
     * @return
     */
    static public byte[] parseHex(InputStream is) throws IOException {
        // The characters are decoded as UTF-8.
        return parseHex(new InputStreamReader(is, "UTF-8"));
    }

    /**
     * Format a byte array as a space-separated hexadecimal string.
     *
     * @param buf   byte array.
     * @param begin     begin position.
     * @param end       end position (exclusive).
     * @return      hexadecimal string with spaces.
     */
    static public String toHex(byte[] buf, int begin, int end) {
        StringBuffer buf2 = new StringBuffer();
        int i;
        int c = 0;
        for (i = begin; i < end; ++i) {
            // c counts the bytes on the current line. No space follows a line break. 22 bytes give
            // 21 on the first line and 1 on the second.
            if (i > begin && c > 0)
                buf2.append(' ');
            byte by = buf[i];
            // >>> on a byte works on the sign-extended int, so the mask keeps only 4 bits. -1
            // formats as "FF".
            byte nibble1 = (byte) ((by >>> 4) & 0x0F);
            byte nibble2 = (byte) (by & 0x0F);
            buf2.append((char) (nibble1 < 10 ? '0' + nibble1 : 'A' + nibble1 - 10));
            buf2.append((char) (nibble2 < 10 ? '0' + nibble2 : 'A' + nibble2 - 10));
            ++c;
            if (c == 21) {
                buf2.append(LINE_SEPARATOR);
                c = 0;
            }
        }
        return buf2.toString();
    }

    /**
     * Format a byte array as a space-separated hexadecimal string.
     *
     * @param buf   byte array.
     * @return      hexadecimal string with spaces.
     */
    static public String toHex(byte[] buf) {
        return toHex(buf, 0, buf.length);
    }

    /**
     * Return a string containing two hex digits representing b and
     * even if b is negative.
     *
     * @param b     to format.
     * @return      hex string of two digits.
     */
    static public String toHex(byte b) {
        StringBuffer sb = new StringBuffer();
        appendHex(b, sb);
        return sb.toString();
    }

    /**
     * Like toHex but writes into a buffer, without any separator.
     *
     * @param b byte to hex code.
     * @param sb string buffer.
     */
    static public void appendHex(byte b, StringBuffer sb) {
        // Same nibble split as toHex, with no separator or line break.
        byte nibble1 = (byte) ((b >>> 4) & 0x0F);
        byte nibble2 = (byte) (b & 0x0F);
        sb.append((char) (nibble1 < 10 ? '0' + nibble1 : 'A' + nibble1 - 10));
        sb.append((char) (nibble2 < 10 ? '0' + nibble2 : 'A' + nibble2 - 10));
    }
}
