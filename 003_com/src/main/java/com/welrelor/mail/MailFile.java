package com.welrelor.mail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import javax.mail.internet.SharedInputStream;

/**
 * A message file read as a shared input stream: a segment (from a start to an end offset) of
 * a file, from which MIME parsing takes the segments of the parts without copying them
 * ({@link #newStream(long, long)}). All segments of one file share one open file.
 */
public class MailFile extends InputStream implements SharedInputStream {

    private final String path;

    private final RandomAccessFile file;

    /** Absolute start and end (exclusive) of this segment in the file. */
    private final long start;

    private final long end;

    private long position;

    private long mark;

    private final MailFile root;

    /** The whole file at <code>path</code>. */
    public MailFile(String path) throws IOException {
        this(path, 0);
    }

    /** The file at <code>path</code> from <code>offset</code> on. */
    public MailFile(String path, long offset) throws IOException {
        this.path = path;
        this.file = new RandomAccessFile(path, "r");
        this.start = offset;
        this.end = file.length();
        this.position = offset;
        this.mark = offset;
        this.root = null;
    }

    /**
     * The segment <code>start</code>..<code>end</code> (-1: to the end of the file) of an open
     * file; <code>parent</code> is the segment it was taken from, or null.
     */
    public MailFile(MailFile parent, RandomAccessFile file, long start, long end, int bufferSize) throws IOException {
        this.path = parent == null ? null : parent.path;
        this.file = file;
        this.start = start;
        this.end = end < 0 ? file.length() : end;
        this.position = start;
        this.mark = start;
        this.root = parent == null ? null : (parent.root == null ? parent : parent.root);
    }

    public int read() throws IOException {
        if (position >= end)
            return -1;
        synchronized (file) {
            file.seek(position);
            int b = file.read();
            if (b >= 0)
                position++;
            return b;
        }
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        long left = end - position;
        if (left <= 0)
            return -1;
        if (len > left)
            len = (int) left;
        synchronized (file) {
            file.seek(position);
            int n = file.read(buf, off, len);
            if (n > 0)
                position += n;
            return n;
        }
    }

    public long skip(long n) {
        long skipped = Math.max(0, Math.min(n, end - position));
        position += skipped;
        return skipped;
    }

    public int available() {
        return (int) Math.min(Integer.MAX_VALUE, end - position);
    }

    public boolean markSupported() {
        return true;
    }

    public synchronized void mark(int readlimit) {
        mark = position;
    }

    public synchronized void reset() {
        position = mark;
    }

    /** Position in this segment. */
    public long getPosition() {
        return position - start;
    }

    /** The segment from <code>from</code> to <code>to</code> (-1: to the end) of this segment. */
    public InputStream newStream(long from, long to) {
        try {
            return new MailFile(this, file, start + from, to < 0 ? end : start + to, 0);
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** The segment itself, as the file that holds the part's bytes. */
    public MailFile getSource() {
        return this;
    }

    public MailFile getFile() {
        return this;
    }

    /** Length of the segment in bytes. */
    public long getSize() {
        return end - start;
    }

    public long getLength() {
        return getSize();
    }

    /** Offset of the segment in the file. */
    public long getIndex() {
        return start;
    }

    public String getAbsolutePath() {
        return path == null ? null : new File(path).getAbsolutePath();
    }

    /** A segment taken from another one leaves the shared file open; the file's own stream closes it. */
    public void close() throws IOException {
        if (root == null)
            file.close();
    }

    public void closeFile() throws IOException {
        file.close();
    }

    public void dispose() {
        try {
            file.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Lets go of the file. */
    public void release() throws IOException {
        closeFile();
    }
}
