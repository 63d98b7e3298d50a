/*
 * Wraps an input stream and throws MessageSizeException once more than maxBytes bytes have been
 * read; a maxBytes of zero or less turns the limit off. The byte that passes the limit is read
 * before the exception: with maxBytes 100, the 101st byte triggers it.
 */
package com.welrelor.mail.encoding;

import java.io.IOException;
import java.io.InputStream;

public class LimitedInputStream extends InputStream
{
    private InputStream wrapped;
    private long bytesRead;
    private long maxBytes = 0L;
    
    public int read()
        throws IOException
    {
        int b = wrapped.read();
        if (b >= 0) {
            bytesRead++;
        }
        if (maxBytes > 0 && bytesRead > maxBytes) {
            throw new MessageSizeException();
        }
        return b;
    }
    public int read(byte[] buffer, int offset, int length) throws IOException
    {
        int b = wrapped.read(buffer, offset, length);
        bytesRead+=b;
        if (maxBytes > 0 && bytesRead > maxBytes) {
            throw new MessageSizeException();
        }
        return b;
    }
    
    public LimitedInputStream(InputStream wrapped, long maxBytes)
    {
        bytesRead = 0L;
        this.wrapped = null;
        this.wrapped = wrapped;
        this.maxBytes = maxBytes;
    }
}
