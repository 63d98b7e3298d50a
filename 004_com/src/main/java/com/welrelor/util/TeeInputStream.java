/*
 * Wraps an input stream and writes each byte it reads to copy while copying is on, which is the
 * default. End-of-stream (-1) is never written. read(byte[]) is copied through the three-argument
 * read, but skip goes straight to the wrapped stream and is not copied.
 */
package com.welrelor.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TeeInputStream extends FilterInputStream {

    private boolean copying = true;
    private OutputStream copy;

    public TeeInputStream(InputStream wrapMe, OutputStream copyHere) {
        super(wrapMe);
        this.copy = copyHere;
    }

    /**
     * Takes effect from the next read. Bytes already read are not copied again.
     */
    public void setCopying(boolean copy) {
        this.copying = copy;
    }

    public int read() throws IOException {
        int b = in.read();
        if (copying && b != -1) {
            copy.write(b);
        }
        return b;
    }

    public int read(byte b[], int off, int len) throws IOException {
        int count = in.read(b, off, len);
        if (copying && count != -1)
            copy.write(b, off, count);
        return count;
    }
}
