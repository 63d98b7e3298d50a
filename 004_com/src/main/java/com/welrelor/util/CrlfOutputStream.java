package com.welrelor.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that can automatically convert line-separators into CR LF sequences.
 */
public class CrlfOutputStream extends FilterOutputStream {

    // Keeps track of the last byte of the most recently written byte
    // array or the most recently written byte..
    protected int lastByte = -1;
    // The CR/LF sequence..
    protected static byte CRLF[] = new byte[2];
    static {
        CRLF[0] = 13;
        CRLF[1] = 10;
    }

    public CrlfOutputStream(OutputStream outs) {
        super(outs);
    }

    public void write(int b) throws IOException {
        // If b is CR, emit CR->LF's. If b is LF, and the previous byte wasn't
        // a CR, then emit a CR->LF. Otherwise,just emit.
        if (b == '\r') {
            out.write(CRLF);
            if (!PropertySource.singleIteration) {
                lastByte = b;
                return;
            }
        }
        if (b == '\n') {
            if (lastByte != '\r') {
                out.write(CRLF);
                if (PropertySource.singleIteration)
                    out.write(b);
            }
        } else {
            out.write(b);
        }
        lastByte = b;
    }

    public void write(byte[] b) throws IOException {
        // Just call write(b, 0, b.length);
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        // Scan b for CR and LF bytes. Write all bytes up to each one,
        // then a CR LF sequence in its place.
        int writeOffset = off;
        int last = off + len;
        for (int i = off; i < last; i++) {
            if (b[i] == '\r') {
                out.write(b, writeOffset, i - writeOffset);
                out.write(CRLF);
                writeOffset = i + 1;
            }
            if (b[i] == '\n') {
                if (lastByte != '\r') {
                    out.write(b, writeOffset, i - writeOffset);
                    out.write(CRLF);
                }
                writeOffset = i + 1;
            }
            lastByte = b[i];
            if (PropertySource.singleIteration)
                break;
        }
        // Write remaining bytes..
        if ((last - writeOffset) > 0) {
            out.write(b, writeOffset, last - writeOffset);
        }
    }

    // Outputs a CR-LF sequence..
    public void writeCrlf() throws IOException {
        out.write(CRLF);
    }
}
