package com.welrelor.mail;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import javax.mail.internet.SharedInputStream;

/**
 * A stream over a part of a file that hands out streams over parts of itself without copying
 * (javax.mail's SharedInputStream), so that the parts of a stored message are read straight from
 * its file. All the segments made from one file share it; release() or dispose() closes it.
 */
public class FileSegment extends InputStream implements SharedInputStream {

    private final RandomAccessFile file;
    private final FileSegment parent;
    private final long start;
    private final long length;
    private final byte[] buffer;
    private long position;
    private long mark;
    private int bufferStart;
    private int bufferEnd;

    public FileSegment(String path) throws IOException {
        this(path, new RandomAccessFile(path, "r"));
    }

    private FileSegment(String path, RandomAccessFile file) throws IOException {
        this(null, file, 0, file.length(), 2048);
    }

    public FileSegment(String path, long size) throws IOException {
        this(null, new RandomAccessFile(path, "r"), 0, size, 2048);
    }

    /**
     * The bytes start ... start + length of an open file, read through a buffer of the given size.
     */
    public FileSegment(FileSegment parent, RandomAccessFile file, long start, long length, int bufferSize) {
        this.parent = parent;
        this.file = file;
        this.start = start;
        this.length = length;
        this.buffer = new byte[bufferSize];
    }

    /** The segment that this one was cut from, or null. */
    public FileSegment getParent() {
        return parent;
    }

    public FileSegment getSource() {
        return parent;
    }

    /** Where this segment starts in the file. */
    public long getStartOffset() {
        return start;
    }

    /** Where this segment ends in the file. */
    public long getEndOffset() {
        return start + length;
    }

    public long getLength() {
        return length;
    }

    public long getPosition() {
        return position;
    }

    /** The bytes from start to end (-1: to the end) of this segment, as a segment of its own. */
    public InputStream newStream(long from, long to) {
        if (to == -1) {
            to = length;
        }
        return new FileSegment(this, file, start + from, to - from, buffer.length);
    }

    private boolean fill() throws IOException {
        long left = length - position;
        if (left <= 0) {
            return false;
        }
        int n = (int) Math.min(buffer.length, left);
        synchronized (file) {
            file.seek(start + position);
            n = file.read(buffer, 0, n);
        }
        if (n <= 0) {
            return false;
        }
        bufferStart = 0;
        bufferEnd = n;
        return true;
    }

    public int read() throws IOException {
        if (bufferStart >= bufferEnd && !fill()) {
            return -1;
        }
        position++;
        return buffer[bufferStart++] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (bufferStart >= bufferEnd && !fill()) {
            return -1;
        }
        int n = Math.min(len, bufferEnd - bufferStart);
        System.arraycopy(buffer, bufferStart, b, off, n);
        bufferStart += n;
        position += n;
        return n;
    }

    public long skip(long n) {
        long skipped = Math.max(0, Math.min(n, length - position));
        position += skipped;
        bufferStart = bufferEnd = 0;
        return skipped;
    }

    public int available() {
        return (int) Math.min(Integer.MAX_VALUE, length - position);
    }

    public boolean markSupported() {
        return true;
    }

    public void mark(int readLimit) {
        mark = position;
    }

    public void reset() {
        position = mark;
        bufferStart = bufferEnd = 0;
    }

    /** Ends reading this segment; closing the outermost segment closes the file. */
    public void close() throws IOException {
        position = length;
        bufferStart = bufferEnd = 0;
        if (parent == null) {
            file.close();
        }
    }

    /** Closes the file that this segment and the ones cut from it read. */
    public void release() throws IOException {
        file.close();
    }

    public void dispose() throws IOException {
        release();
    }
}
