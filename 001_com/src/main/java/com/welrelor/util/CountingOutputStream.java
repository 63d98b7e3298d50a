package com.welrelor.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream which counts the number of bytes written in all operations.
 *
 */
public class CountingOutputStream extends java.io.OutputStream {

    /**
     * Wrapped output stream.
     */
    private OutputStream target = null;

    /**
     * Number of bytes written.
     */
    private long count = 0;

    /**
     * Get the number of bytes written to this stream.
     *
     * @return number of bytes written.
     */
    public long getCount() {
        return count;
    }

    /**
     * Write a byte into the target stream.
     *
     * @param b        byte to write.
     * @exception IOException
     */
    public void write(int b) throws IOException {
        target.write(b);
        // Counted only after the target accepts the byte, so a write that throws is not counted.
        ++count;
    }

    /**
     * Write an array of bytes into the target stream.
     *
     * @param buffer   array of bytes
     * @param offset   first byte to start writing from buffer.
     * @param size     number of bytes to write from buffer.
     * @exception IOException
     */
    public void write(byte[] buffer, int offset, int size) throws IOException {
        target.write(buffer, offset, size);
        // Adds the requested size; the target must write it all or throw. write(byte[]) inherited
        // from OutputStream calls this method, so it is counted once.
        count += size;
    }

    public CountingOutputStream(OutputStream stream) {
        target = stream;
    }

}
