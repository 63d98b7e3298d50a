package com.welrelor.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Tallies reads made through this wrapper. InputStream.read(byte[]) delegates to the range form,
 * so it is counted as well.
 */
public class CountingInputStream extends InputStream {
    private InputStream source = null;
    private long count = 0;

    /**
     * Number of bytes read so far.
     */
    public long getCount() {
        return count;
    }

    public int read()
        throws IOException {
        int res = source.read();
        if (res >= 0) count++;

        return res;
    }

    public int read(byte[] b, int off, int len)
        throws IOException {
        int res = source.read(b, off, len);
        if (res > 0) count += res;

        return res;
    }

    public CountingInputStream(InputStream source) {
        this.source = source;
    }

    /** The count of bytes read, under the name that 003_com's callers use. */
    public long getBytesRead() {
        return getCount();
    }
}
