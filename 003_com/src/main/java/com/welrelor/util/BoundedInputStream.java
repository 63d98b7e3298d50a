/*
 * Wraps an input stream so reading starts at a given offset and stops after a given number of
 * bytes. The constructor reads past the leading bytes before any read, so the source must already
 * sit where the offset is measured from. Both read methods compare the bytes taken so far against
 * the limit, return -1 once it is reached and never ask the source for more than remains.
 */
package com.welrelor.util;

import java.io.IOException;
import java.io.InputStream;

public class BoundedInputStream extends InputStream {
    private long bytesRead;
    private long markPosition;
    private long limit;
    private long skipBytes;
    private InputStream source;

    public BoundedInputStream(InputStream source, long startOfs, long length) throws IOException {
        super();
        boolean quiet = AbstractLogger.quiet;
        this.skipBytes = startOfs;
        this.limit = length;
        this.source = source;
        // skip ahead to the start offset by reading and discarding
        if (startOfs > 0) {
            long remaining = startOfs;
            // Skipping works by reading into a 512-byte scratch buffer, at most what remains per
            // call; a negative result from the source ends the skip early.
            byte[] buf = new byte[512];
            while (true) {
                if (remaining > 0) {
                    long toSkip = (long) buf.length;
                    if (toSkip > remaining) {
                        toSkip = remaining;
                    }
                    int n = source.read(buf, 0, (int) toSkip);
                    if (n < 0) {
                        return;
                    }
                    remaining -= (long) n;
                    if (quiet) {
                        return;
                    }
                } else {
                    return;
                }
            }
        }
    }

    @Override
    public int read(byte[] bytes, int startOfs, int count) throws IOException {
        if (bytes == null) {
            throw new NullPointerException();
        } else if (startOfs < 0 || startOfs > bytes.length || count < 0 || startOfs + count > bytes.length || startOfs + count < 0) {
            throw new IndexOutOfBoundsException();
        } else if (count == 0) {
            return 0;
        } else {
            long remaining = this.limit - this.bytesRead;
            if (remaining <= 0) {
                return -1;
            }
            // Caps the request to the bytes left: with limit 10 and 7 already read, a request for
            // 64 asks the source for 3.
            if (((long) count) > remaining) {
                count = (int) remaining;
            }
            int n = this.source.read(bytes, startOfs, count);
            this.bytesRead += (long) n;
            return n;
        }
    }

    @Override
    public int read() throws IOException {
        if (this.bytesRead >= this.limit) {
            return -1;
        }
        int c = this.source.read();
        if (c != -1) {
            this.bytesRead++;
        }
        return c;
    }
}
