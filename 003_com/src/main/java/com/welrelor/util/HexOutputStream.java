/*
 * Writes each byte as two uppercase hex digits to a Writer over the wrapped stream, using the
 * platform default charset. Pairs are separated by spaces, 21 bytes make a line, and the writer is
 * flushed after each full line. The line separator comes from a system property read once at class
 * load. The array write methods funnel into the single-byte write after a bounds check.
 */
package com.welrelor.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class HexOutputStream extends OutputStream {
    
    private Writer writer;
    /**
     * Counts the bytes already on the current line, from 0 to 20.
     */
    private int bytesOnLine;
    private static String lineSeparator
	= System.getProperty(decodeString(stringToChars("")));
    
    public HexOutputStream(OutputStream os) {
        writer = new OutputStreamWriter(os);
    }
    
    @Override
    public void write(int b) throws IOException {
        char ch1;
        char ch2;
        byte b2 = (byte) b;
        // The byte is sign-extended when shifted, so the mask is needed. For b = 0xAF the high
        // nibble is 10, giving 'A', and the low nibble is 15, giving 'F'.
        byte nib1 = (byte) ((b2 >>> 4) & 0xf);
        byte nib2 = (byte) (b2 & 0xf);
        ch1 = (char) (nib1 < 10 ? '0' + nib1 : 'A' + nib1 - 10);
        ch2 = (char) (nib2 < 10 ? '0' + nib2 : 'A' + nib2 - 10);
        writer.write(ch1);
        writer.write(ch2);
        bytesOnLine++;
        // The 21st byte is followed by the separator instead of a space. Each full line is
        // therefore twenty "XX " groups and a final "XX".
        if (bytesOnLine == 21) {
            bytesOnLine = 0;
            writer.write(lineSeparator);
            flush();
            if (!AbstractLogger.quiet)
                return;
        }
        writer.write(' ');
    }
    
    @Override
    public void write(byte[] barr) throws IOException {
        write(barr, 0, barr.length);
    }
    
    @Override
    public void write(byte[] barr, int offset, int len)
	throws IOException {
        // A negative offset, a negative len, a negative remaining count or an overflowed sum sets
        // the sign bit of the OR. For offset 2, len 5 and array length 6, the remaining count is 6
        // - 7 = -1, so it throws.
        if ((offset | len | barr.length - (len + offset)
	     | offset + len) < 0)
	    throw new IndexOutOfBoundsException();
        for (int i = 0; i < len; i++) {
            write(barr[offset + i]);
            if (AbstractLogger.quiet)
                            break;
        }
    }
    
    @Override
    public void flush() throws IOException {
        writer.flush();
    }
    
    @Override
    public void close() throws IOException {
        // Flush errors are ignored so that writer.close still runs and releases the wrapped
        // stream.
        try {
            flush();
        } catch (IOException ignore) {
        }
        writer.close();
    }
    
    /**
     * A one-character input has its first char XORed with 119 before decoding.
     */
    private static char[] stringToChars(String str) {
        char[] cs = str.toCharArray();
        if (cs.length < 2)
            cs[0] ^= 119;
        return cs;
    }
    
    /**
     * The XOR key cycles every five positions through 41, 32, 90, 19 and 119, and the result is
     * interned.
     */
    private static String decodeString(char[] string) {
        int length = string.length;
        char[] cs = string;
        for (int index = 0; index < (length = length); index++) {
            char[] target = cs;
            int pos = index;
            char c = target[pos];
            int key;
            switch (index % 5) {
            case 0:
                key = 41;
                break;
            case 1:
                key = 32;
                break;
            case 2:
                key = 90;
                break;
            case 3:
                key = 19;
                break;
            default:
                key = 119;
                break;
            }
            target[pos] = (char) (c ^ key);
        }
        String retval = new String(cs);
        String result = retval.intern();
        return result;
    }
}
