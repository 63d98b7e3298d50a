package com.welrelor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * Provides stateful wrappers around operations such as reading from
 * an <code>InputStream</code> or <code>Reader</code> and writing to
 * an <code>OutputStream</code> or <code>Writer</code>. Using these
 * operations avoids having your thread repeatedly allocate (and
 * collect) buffer arrays on every I/O transfer.
 *
 * <p>
 * A per-thread instance with a 2048 element buffer is available from
 * <code>getThreadLocal()</code>.
 */
public class StreamTransfer {
    private int size;

    /**
     * Allocated lazily, so byte-only use never allocates the char buffer and the reverse.
     */
    private byte[] byteBuffer;
    private char[] charBuffer;

    /**
     * One instance per thread, because an instance is not synchronized and concurrent transfers
     * would overwrite each other's buffer.
     */
    private static class ThreadLocalStreamTransfer extends ThreadLocal {
        public Object initialValue() {
            return new StreamTransfer(2048);
        }
    }
    
    private static ThreadLocalStreamTransfer local = new ThreadLocalStreamTransfer();
    
    /**
     * Utility method to avoid boilerplate code.
     */
    public static int transferDirect(InputStream input,
				     OutputStream output) throws IOException {
	// This uses the calling thread's instance, with its 2048-element buffer.
	return getThreadLocal().transfer(input, output);
    }

    public static StreamTransfer getThreadLocal() {
        return (StreamTransfer)local.get();
    }

    private void ensureCharBuffer() {
        if (charBuffer == null) {
            // A negative size throws NegativeArraySizeException here. A size of 0 makes every read
            // return 0, so nothing is transferred.
            charBuffer = new char[size];
        }
    }

    private void ensureByteBuffer() {
        if (byteBuffer == null) {
            byteBuffer = new byte[size];
        }
    }

    /**
     * Constructs a new StreamTransfer with a specific buffer size.
     *
     * @param bufSize The size of the <code>byte[]</code> array used to pass
     * data from reader to writer.
     */
    public StreamTransfer(int bufSize) {
        size = bufSize;
    }

    /**
     * Constructs a new <code>StreamTransfer</code> with the &quot;large&quot;
     * default buffer size of 4096 bytes.
     */
    public StreamTransfer() {
        this(4096);
    }

    public int transfer(InputStream input, OutputStream output) throws IOException {
        ensureByteBuffer();
        int totalRead = 0;
        int bytesRead;
        // Copies until read returns -1, or 0, which also ends the loop. Neither stream is closed.
        // The int total wraps negative past Integer.MAX_VALUE bytes.
        while ((bytesRead=input.read(byteBuffer, 0, size)) > 0) {
            output.write(byteBuffer, 0, bytesRead);
            totalRead += bytesRead;
        }
        output.flush();
        return totalRead;
    }

    /**
     * Transfers some but not necessarily all of the data from
     * an <code>InputStream</code> to an <code>OutputStream</code>
     * using the buffered technique described here.
     *
     * @return the actual number of bytes transferred, which may be
     * less than <code>len</code>, due to limits on the <code>InputStream</code>
     */
    public int transfer(InputStream input, OutputStream output, int len) throws IOException {
        ensureByteBuffer();
        int bytesRead=1;
        int totalRead = 0;
        // Stops early at end of input. A len of 0 or less transfers nothing but still flushes.
        while (totalRead < len && bytesRead > 0) {
            int togo = len-totalRead;
            // Each read is capped at the remaining count. With size 2048 and len 5000, the reads
            // ask for 2048, 2048 and then 904.
            int psize = (size > togo)?togo:size;
            bytesRead = input.read(byteBuffer, 0, psize);
            if (bytesRead > 0) {
                output.write(byteBuffer, 0, bytesRead);
                totalRead += bytesRead;
            }
        }
        output.flush();
        return totalRead;
    }

    public int transfer(Reader input, Writer output) throws IOException {
        ensureCharBuffer();
        int totalRead = 0;
        int charsRead;
        while ((charsRead=input.read(charBuffer, 0, size)) > 0) {
            output.write(charBuffer, 0, charsRead);
            totalRead += charsRead;
        }
        output.flush();
        return totalRead;
    }

    public int transfer(Reader input, Writer output, int len) throws IOException {
        ensureCharBuffer();
        // Starts at 1 so the loop runs at least once; it stops when a read returns 0 or -1.
        int charsRead=1;
        int totalRead = 0;
        while (totalRead < len && charsRead > 0) {
            int togo = len-totalRead;
            int psize = (size > togo)?togo:size;
            charsRead = input.read(charBuffer, 0, psize);
            if (charsRead > 0) {
                output.write(charBuffer, 0, charsRead);
                totalRead += charsRead;
            }
        }
        output.flush();
        return totalRead;
    }

}
