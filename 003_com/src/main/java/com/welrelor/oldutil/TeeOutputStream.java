package com.welrelor.oldutil;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes output to two output streams.
 *
 * <p><code>TeeOutputStream</code> is a class that
 * allows its two constructor parameter output
 * streams to be treated as a single outputstream.
 *
 * <p>If the <i>first</i> output stream throws an
 * exception, the call is still passed to the
 * second output stream, and the exception is
 * rethrown afterwards.
 */

public class TeeOutputStream extends OutputStream {
    
    /*
     * Two streams passed to constructor, saved
     */
    
    OutputStream first;
    OutputStream second;
    
    /**
     * Set up stream for two output streams.
     * An exception from the second stream is
     * thrown straight away; one from the first
     * stream is thrown after the second stream
     * has been called.
     *
     */
    
    public TeeOutputStream(OutputStream first, OutputStream second)
    {
        this.first = first;
        this.second = second;
    }
    
    
    /**
     * Writes specified array to both streams.
     */
    
    public void write(byte[] b) throws IOException
    {
        IOException excep = null;
        
        /*
         * Write to first stream, prepare
         * to rethrow exception.
         */
        
        try {
            first.write(b);
        } catch (IOException e) {
            excep = e;
        }
        
        /*
         * Write to second stream
         */
        
        second.write(b);
        
        /*
         * If the first stream failed, rethrow
         */
        
        if (excep != null) {
            throw(excep);
        }
    }
    
    /*
     * Write single byte
     */
    
    public void write(int b) throws IOException
    {
        IOException excep = null;
        try {
            first.write(b);
        } catch(IOException e) {
            excep = e;
        }
        second.write(b);
        if (excep != null) {
            throw(excep);
        }
    }
    /*
     * Write byte array
     */
    
    public void write(byte[] b, int off, int len) throws IOException
    {
        IOException excep = null;
        try {
            first.write(b, off, len);
        } catch (IOException e) {
            excep = e;
        }
        second.write(b, off, len);
        if (excep != null) {
            throw(excep);
        }
    }
    
    /*
     * Close both streams, rethrow exception
     * of first stream afterwards
     */
    
    public void close() throws IOException
    {
        IOException excep = null;
        try {
            first.close();
        } catch(IOException e) {
            excep = e;
        }
        second.close();
        if (excep != null) {
            throw(excep);
        }
    }
    
    /*
     * Flush both streams
     */
    
    public void flush() throws IOException
    {
        IOException excep = null;
        try {
            first.flush();
        } catch (IOException e) {
            excep = e;
        }
        second.flush();
        if (excep != null) {
            throw(excep);
        }
    }
    
}
