/*
 * Duplicates output: every write goes to tee first while enabled is true, and then to the wrapped
 * stream in every case. setEnabled switches the copying on or off between writes.
 */
package com.welrelor.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes everything to the wrapped stream and, while enabled, to a second stream too.
 */

public class TeeOutputStream extends FilterOutputStream {

    private OutputStream tee;
    private boolean enabled = true;

    public TeeOutputStream(OutputStream out, OutputStream tee) {
        super(out);
        this.tee = tee;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void write(int b) throws IOException {
        // tee is written before out, so an exception from tee stops the byte from reaching out.
        if (enabled) {
            tee.write(b);
        }
        out.write(b);
    }

    @Override
    public void write(byte buf[], int off, int len) throws IOException {
        // Passing the whole range on keeps bulk writes in one call, where FilterOutputStream would
        // write byte by byte.
        if (enabled) {
            tee.write(buf, off, len);
        }
        out.write(buf, off, len);
    }
}
