package com.welrelor.util.text;

import java.io.IOException;

/**
 * Reads values from the text that a TextValueWriter wrote.
 */
public class TextValueReader implements ValueReader {
    private final String text;
    private int pos;

    public TextValueReader(String text) {
        this.text = text;
    }

    private String upTo(char end) throws IOException {
        int i = text.indexOf(end, pos);
        if (i < 0) {
            throw new IOException("Truncated value at " + pos);
        }
        String s = text.substring(pos, i);
        pos = i + 1;
        return s;
    }

    public long readLong() throws IOException {
        String s = upTo(',');
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw new IOException("Not a number: " + s);
        }
    }

    public int readInt() throws IOException {
        return (int) readLong();
    }

    public short readShort() throws IOException {
        return (short) readLong();
    }

    public byte readByte() throws IOException {
        return (byte) readLong();
    }

    public char readChar() throws IOException {
        return (char) readLong();
    }

    public boolean readBoolean() throws IOException {
        return readLong() != 0;
    }

    public String readString() throws IOException {
        String len = upTo(':');
        int n;
        try {
            n = Integer.parseInt(len);
        } catch (NumberFormatException e) {
            throw new IOException("Not a length: " + len);
        }
        if (n < 0) {
            return null;
        }
        if (pos + n > text.length()) {
            throw new IOException("Truncated string at " + pos);
        }
        String s = text.substring(pos, pos + n);
        pos += n;
        return s;
    }
}
