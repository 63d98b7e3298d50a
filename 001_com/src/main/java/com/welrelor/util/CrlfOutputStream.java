package com.welrelor.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A CrlfOutputStream converts all lone CR or LF characters to CR/LF
 * pairs.
 */
public class CrlfOutputStream extends FilterOutputStream {
    static protected byte [] CRLF = new byte[]{13, 10};
    /**
     * lastByte persists across calls, so a CR that ends one write and an LF that starts the next
     * yield a single CRLF.
     */
    protected int lastByte = -1;

    /**
     * Write a new line, using CR/LF sequence, to the stream.
     */
    public void writeNewLine() throws IOException {
        out.write(CRLF);
    }

    /**
     * Write an array of bytes into the stream.
     */
    public void write(byte[] buf, int off, int len) throws IOException {
        int a = off;
        int z = off + len;
        for (int i = a; i < z; i++) {
            // A CR emits CRLF at once, and the LF that follows is then dropped.
            if (buf[i] == 13) {
                out.write(buf, a, i - a);
                out.write(CRLF);
                a = i + 1;
            } else if (buf[i] == 10) {
                if (lastByte != 13) {
                    out.write(buf, a, i - a);
                    out.write(CRLF);
                }
                a = i + 1;
            }
            lastByte = buf[i];
        }
        // Writes the bytes after the last line break. "a\r\nb" becomes "a", CRLF, "b".
        if (z - a > 0)
            out.write(buf, a, z - a);
    }

    /**
     * Write an array of bytes into the stream.
     */
    public void write(byte[] buf) throws IOException {
        write(buf, 0, buf.length);
    }

    /**
     * Write a byte into the stream.
     */
    public void write(int b) throws IOException {
        if (b == 13) {
            out.write(CRLF);
        } else if (b == 10) {
            if (lastByte != 13)
                out.write(CRLF);
        } else {
            out.write(b);
        }
        lastByte = b;
    }

    /**
     * Build a CrlfOutputStream for an underlying OutputStream.
     *
     * @param os
     */
    public CrlfOutputStream(OutputStream os) {
        super(os);
    }
}
