package com.welrelor.util.text;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes values as text: a number (also a boolean as 0/1, a character as its code) ends with ',';
 * a string is its length, ':' and its characters, and null is "-1:".
 * finish flushes what was written to the stream.
 */
public class TextValueWriter implements ValueWriter {
    private final Writer out;

    public TextValueWriter(OutputStream stream) {
        out = new OutputStreamWriter(stream, java.nio.charset.StandardCharsets.UTF_8);
    }

    public void writeLong(long v) throws IOException {
        out.write(Long.toString(v));
        out.write(',');
    }

    public void writeInt(int v) throws IOException {
        writeLong(v);
    }

    public void writeShort(short v) throws IOException {
        writeLong(v);
    }

    public void writeByte(byte v) throws IOException {
        writeLong(v);
    }

    public void writeChar(char v) throws IOException {
        writeLong(v);
    }

    public void writeBoolean(boolean v) throws IOException {
        writeLong(v ? 1 : 0);
    }

    public void writeString(String v) throws IOException {
        if (v == null) {
            out.write("-1:");
            return;
        }
        out.write(Integer.toString(v.length()));
        out.write(':');
        out.write(v);
    }

    public void finish() throws IOException {
        out.flush();
    }
}
