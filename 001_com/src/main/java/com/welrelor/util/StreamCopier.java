/*
 * Copies characters from a Reader to a Writer, or bytes from an InputStream to an OutputStream,
 * through a buffer that each instance allocates on first use and then reuses. getInstance hands
 * every thread its own instance through ThreadLocalBuffer, so the static helpers never share a
 * buffer across threads. Each copy flushes the output but closes neither side, leaving both to the
 * caller.
 */
package com.welrelor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * Copies information efficiently between an InputStream and an OutputStream.
 *
 */
public class StreamCopier {
    /**
     * Length of both buffers. A size of zero makes every copy move nothing, since each read then
     * asks for no data.
     */
    private int bufferSize;
    private char[] charBuffer;
    private byte[] byteBuffer;
    private static ThreadLocalBuffer buffers = new ThreadLocalBuffer(null);

    public int copyLimited(Reader in, Writer out, int maxc)
        throws IOException {
        ensureCharBuffer();

        int totalRead = 0;
        // Starting at 1 lets the first pass run. The loop stops at maxc or when a read returns 0
        // or -1, and a maxc of 0 or less copies nothing.
        int bytesRead = 1;

        while ((totalRead < maxc) && (bytesRead > 0)) {
            int toRead = maxc - totalRead;
            // Each read asks for no more than what remains of maxc: with maxc 5000 and a 4096
            // buffer, the reads request 4096 and then 904.
            toRead = (bufferSize > toRead) ? toRead : bufferSize;
            bytesRead = in.read(charBuffer, 0, toRead);

            if (bytesRead > 0) {
                out.write(charBuffer, 0, bytesRead);
                totalRead += bytesRead;
            }
        }

        out.flush();

        return totalRead;
    }

    public int copy(Reader in, Writer out) throws IOException {
        ensureCharBuffer();

        int bytesRead = 0;
        int totalRead = 0;

        // Copies until read returns -1 or 0. The total is an int, so more than Integer.MAX_VALUE
        // characters wraps it to a negative value.
        while ((bytesRead = in.read(charBuffer, 0, bufferSize)) > 0) {
            out.write(charBuffer, 0, bytesRead);
            totalRead += bytesRead;
        }

        out.flush();

        return totalRead;
    }

    public int copyLimited(InputStream in, OutputStream out, int maxc)
        throws IOException {
        ensureByteBuffer();

        int totalRead = 0;
        int bytesRead = 1;

        while ((totalRead < maxc) && (bytesRead > 0)) {
            int toRead = maxc - totalRead;
            toRead = (bufferSize > toRead) ? toRead : bufferSize;
            bytesRead = in.read(byteBuffer, 0, toRead);

            if (bytesRead > 0) {
                out.write(byteBuffer, 0, bytesRead);
                totalRead += bytesRead;
            }
        }

        out.flush();

        return totalRead;
    }

    public int copy(InputStream in, OutputStream out) throws IOException {
        ensureByteBuffer();

        int bytesRead = 0;
        int totalRead = 0;

        while ((bytesRead = in.read(byteBuffer, 0, bufferSize)) > 0) {
            out.write(byteBuffer, 0, bytesRead);
            totalRead += bytesRead;
        }

        out.flush();

        return totalRead;
    }

    /** The copy methods under the name that 003_com's callers use. */
    public int copyBuffered(InputStream in, OutputStream out) throws IOException {
        return copy(in, out);
    }

    public int copyBuffered(Reader in, Writer out) throws IOException {
        return copy(in, out);
    }

    public StreamCopier() {
        this(0x1000);
    }

    public StreamCopier(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    private void ensureByteBuffer() {
        if (byteBuffer == null) {
            byteBuffer = new byte[bufferSize];
        }
    }

    private void ensureCharBuffer() {
        if (charBuffer == null) {
            charBuffer = new char[bufferSize];
        }
    }

    /**
     * The returned instance belongs to the calling thread and uses a 2048-element buffer rather
     * than the default 4096.
     */
    public static StreamCopier getInstance() {
        return (StreamCopier) buffers.get();
    }

    // the same under the names that 004_com's callers use

    public static StreamCopier getThreadInstance() {
        return getInstance();
    }

    public static int copyStream(InputStream in, OutputStream out) throws IOException {
        return getInstance().copy(in, out);
    }

    public int copyText(Reader in, Writer out) throws IOException {
        return copy(in, out);
    }
}
