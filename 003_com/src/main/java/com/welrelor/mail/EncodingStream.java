package com.welrelor.mail;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a message with its line ends put into the form that MIME wants: a bare LF or a bare
 * CR becomes CR LF.
 */
public class EncodingStream extends FilterInputStream {

    /** A byte read ahead after a CR, or -2 when none. */
    private int pending = -2;

    /** An LF still to be given after a CR. */
    private boolean lfDue;

    public EncodingStream(InputStream in) {
        super(in);
    }

    public int read() throws IOException {
        if (lfDue) {
            lfDue = false;
            return '\n';
        }
        int c;
        if (pending != -2) {
            c = pending;
            pending = -2;
        } else {
            c = in.read();
        }
        if (c == '\n') {
            lfDue = true;
            return '\r';
        }
        if (c == '\r') {
            int next = in.read();
            if (next != '\n')
                pending = next;
            lfDue = true;
            return '\r';
        }
        return c;
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        int n = 0;
        while (n < len) {
            if (n > 0 && !lfDue && pending == -2 && in.available() <= 0)
                break;
            int c = read();
            if (c < 0)
                break;
            buf[off + n++] = (byte) c;
        }
        return n == 0 ? -1 : n;
    }

    public long skip(long n) throws IOException {
        long skipped = 0;
        while (skipped < n && read() >= 0)
            skipped++;
        return skipped;
    }

    public int available() throws IOException {
        return (lfDue ? 1 : 0) + (pending >= 0 ? 1 : 0) + in.available();
    }

    public boolean markSupported() {
        return false;
    }
}
