package com.welrelor.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An input stream where all data is copied to a given output when the copying
 * flag is set through the function setCopying.
 *
 * <p>Using setCopying (true) / setCopying (false) allows the owner of this
 * stream to disable copying data when the interest in the data is gone.
 */
public class TeeInputStream extends FilterInputStream {
    private OutputStream copy;
    /**
     * Copying is off until setCopying(true) is called.
     */
    private boolean copying;

    public int read(byte[] buf, int s, int l) throws IOException {
        int result = in.read(buf, s, l);
        // Only the bytes actually read are copied, and end of stream (-1) copies nothing.
        if (copying && result != -1)
            copy.write(buf, s, result);
        return result;
    }

    public int read() throws IOException {
        int result = in.read();
        if (copying && result != -1)
            copy.write(result);
        return result;
    }

    /**
     * Sets or clears the copying flag.
     *
     * @param b     Flag value.
     */
    public void setCopying(boolean b) {
        copying = b;
    }

    public TeeInputStream(InputStream input, OutputStream copy) {
        super(input);
        this.copy = copy;
    }

}
