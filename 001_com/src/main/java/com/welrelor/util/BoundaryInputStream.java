package com.welrelor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;

/**
 * Reads the underlying stream up to the next occurrence of a byte sequence, then ends. The
 * sequence itself is consumed and not returned, so the underlying stream continues right after
 * it. Example: over "ab\nFrom x" with the boundary "\nFrom ", this stream gives "ab" and the
 * underlying stream is left at "x".
 */
public class BoundaryInputStream extends InputStream {
    private final PushbackInputStream in;

    private final byte[] boundary;

    private boolean done;

    public BoundaryInputStream(InputStream in, byte[] boundary) {
        this.in = new PushbackInputStream(in, boundary.length);
        this.boundary = boundary;
    }

    public int read() throws IOException {
        if (done) {
            return -1;
        }

        int c = in.read();

        if (c == -1) {
            done = true;
            return -1;
        }

        if ((byte) c != boundary[0]) {
            return c;
        }

        byte[] buf = new byte[boundary.length];
        buf[0] = (byte) c;
        int n = 1;

        while (n < boundary.length) {
            int d = in.read();

            if (d == -1) {
                break;
            }

            buf[n++] = (byte) d;

            if ((byte) d != boundary[n - 1]) {
                break;
            }
        }

        if ((n == boundary.length) && Arrays.equals(buf, boundary)) {
            done = true;
            return -1;
        }

        // Not the boundary: the bytes after the first one are read again, since one of them may
        // start the boundary.
        in.unread(buf, 1, n - 1);

        return c;
    }
}
