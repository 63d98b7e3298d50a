package com.welrelor.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes Base64 text leniently: characters outside the alphabet (line breaks, stray
 * characters that some mailers put in) are skipped, and a last group that lacks its padding
 * still gives its bytes.
 */
public class Base64FixingStream extends FilterInputStream {

    private final byte[] decoded = new byte[3];

    private int decodedPos, decodedLen;

    private boolean ended;

    public Base64FixingStream(InputStream in) {
        super(in);
    }

    private static int value(int c) {
        if (c >= 'A' && c <= 'Z') return c - 'A';
        if (c >= 'a' && c <= 'z') return c - 'a' + 26;
        if (c >= '0' && c <= '9') return c - '0' + 52;
        if (c == '+') return 62;
        if (c == '/') return 63;
        return -1;
    }

    /** Decodes the next group of up to four characters; false at the end. */
    private boolean fill() throws IOException {
        if (ended) return false;
        int bits = 0, count = 0;
        while (count < 4) {
            int c = in.read();
            if (c == -1 || c == '=') {
                ended = true;
                break;
            }
            int v = value(c);
            if (v < 0) continue;
            bits = (bits << 6) | v;
            count++;
        }
        if (count < 2) return false;
        bits <<= 6 * (4 - count);
        decodedLen = count - 1;
        decoded[0] = (byte) (bits >> 16);
        decoded[1] = (byte) (bits >> 8);
        decoded[2] = (byte) bits;
        decodedPos = 0;
        return true;
    }

    public int read() throws IOException {
        if (decodedPos >= decodedLen && !fill()) return -1;
        return decoded[decodedPos++] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) return 0;
        int n = 0;
        while (n < len) {
            int c = read();
            if (c == -1) break;
            b[off + n++] = (byte) c;
        }
        return n == 0 ? -1 : n;
    }

    public long skip(long n) throws IOException {
        long skipped = 0;
        while (skipped < n && read() != -1) skipped++;
        return skipped;
    }

    public int available() {
        return decodedLen - decodedPos;
    }

    public boolean markSupported() {
        return false;
    }
}
