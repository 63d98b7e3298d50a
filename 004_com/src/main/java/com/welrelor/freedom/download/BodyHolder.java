/*
 * Holds a body either as bytes or as a stream and hands it out as an InputStream, preferring the
 * bytes when both are set.
 */
package com.welrelor.freedom.download;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BodyHolder {

    protected byte[] bytes = null;

    protected InputStream stream = null;

    public BodyHolder() {
    }

    public BodyHolder(InputStream stream) {
        setStream(stream);
    }

    public BodyHolder(byte[] bytes) {
        setBytes(bytes);
    }

    public InputStream getInputStream() throws IOException {
        // Each call wraps the bytes in a new stream, so they can be read again; otherwise the
        // stored stream, possibly null, is returned.
        if(bytes != null)
            return new ByteArrayInputStream(bytes);
        return stream;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setStream(InputStream stream) {
        this.stream = stream;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }
}
