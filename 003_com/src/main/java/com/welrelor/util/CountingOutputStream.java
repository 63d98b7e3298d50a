/*
 * Output stream that passes every write to a wrapped stream and keeps a running total of the bytes
 * handed to it, readable through getCount.
 */
package com.welrelor.util;

import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends OutputStream {
    
    private long count = 0L;
    private OutputStream out = null;
    
    public CountingOutputStream(OutputStream os) {
        out = os;
    }
    
    @Override
    public void write(byte[] bytes, int start, int count)
            throws IOException {
        out.write(bytes, start, count);
        // The length is added only after the delegate write returns, so a write that throws leaves
        // the total unchanged.
        this.count += (long) count;
    }
    
    @Override
    public void write(int b) throws IOException {
        out.write(b);
        count++;
    }
    
    public long getCount() {
        return count;
    }
    
}
