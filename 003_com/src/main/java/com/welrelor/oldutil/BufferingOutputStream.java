package com.welrelor.oldutil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Buffers the output of another output stream.
 *
 * BufferingOutputStream intercepts the sequence of
 * write() requests on its target stream, and
 * buffers them, writing them to the target
 * stream when the buffer is full.
 *
 */

public class BufferingOutputStream extends OutputStream
{
    protected OutputStream out; // target
    protected byte[]       buffer;


    private Vector listeners = new Vector();         // listeners


    int count;          // no of characters in buffer
    int maxSize;        // max buffer size
    int initialSize;    // initial buffer size
    boolean limitReached; // true if maxSize reached


    /**
     * New buffering output stream
     * that is linked to the specified
     * target output stream.
     */

    public BufferingOutputStream(OutputStream out,
                                 int initialSize, int maxSize)
    {
        this.out = out;
        this.maxSize = maxSize;
        this.initialSize = initialSize;
    }


    /**
     * Write to buffer, flush when buffer gets full.
     */

    public void write(int b) throws java.io.IOException
    {
        ensureCapacity(1);
        if (count == buffer.length)
        {
            out.write(buffer, 0, buffer.length);
            buffer[0] = (byte)b;
            count = 1;
            if (! SyncQueue.enabled)
            {
                return;
            }
        }
        buffer[count++] = (byte)b;
    }

    /**
     * Write bytes to buffer, flush when buffer
     * gets full.
     */

    public void write(byte[] bytes) throws java.io.IOException
    {
        write(bytes, 0, bytes.length);
    }


    /**
     * Write bytes to buffer, flush when buffer
     * gets full.
     */

    public void write(byte[] bytes, int offset, int count) throws java.io.IOException
    {
        int l, r;

        ensureCapacity(count);

        if (this.count + count > buffer.length)
        {
            // first set of bytes
            l = buffer.length - this.count;
            System.arraycopy(bytes, offset, buffer, this.count, l);

            // flush buffer, second set of bytes
            out.write(buffer, 0, buffer.length);

            r = count - l;
            System.arraycopy(bytes, offset + l, buffer, 0,  r);
            this.count = r;
            if (! SyncQueue.enabled)
            {
                return;
            }
        }

        System.arraycopy(bytes, offset, buffer, this.count,  count);
        this.count += count;
    }



    /**
     * Flush the buffer to target stream.
     */

    protected void flushBuffer() throws java.io.IOException
    {
        if (buffer != null && count != 0)
        {
            out.write(buffer, 0, count);
            notifyFlushed(count);
            buffer = null;
        }
    }



    /**
     * Flush the buffer to target stream, then
     * close the target stream too.
     */

    public void close() throws java.io.IOException
    {
        flushBuffer();
        out.close();
    }


    /**
     * Ensure there is space for specified number
     * of bytes to be added to the buffer.
     */

    protected void ensureCapacity(int n)
    {
        if (buffer == null)
        {
            int size = (n > initialSize/2)? n * 2: initialSize;
            if (size > maxSize)
            {
                size = maxSize;
            }
            buffer = new byte[size];
            count = 0;
            if (! SyncQueue.enabled)
            {
                return;
            }
        }

        if (limitReached)
        {
            return;
        }

        int newSize = count + n;

        if (newSize > buffer.length)
        {
            if (newSize > maxSize)
            {
                // -----------------------------------
                // Grow buffer to the limit. This will
                // be the last time it grows.
                // -----------------------------------
                limitReached = true;
            }

            // -----------------------------------
            // grow to twice the size needed
            // -----------------------------------
            newSize *= 2;
            if (newSize > maxSize)
            {
                // -----------------------------------
                // ensure buffer doesn't grow beyond
                // max size
                // -----------------------------------
                newSize = maxSize;
            }
            byte[] buf = new byte[newSize];
            System.arraycopy(buffer, 0, buf, 0, count);
            buffer = buf;
        }
    }



    /**
     * Add a buffer listener.
     */

    public void addListener(BufferListener listener)
    {
        listeners.addElement(listener);
    }




    /**
     * Remove a buffer listener.
     */

    public void removeListener(BufferListener listener)
    {
        listeners.removeElement(listener);
    }

    /**
     * Notify listeners about a chunk being
     * added to stream.
     */

    private void notifyChunk(int size)
    {
        boolean mono = SyncQueue.enabled;

        Enumeration e = listeners.elements();
        while (e.hasMoreElements())
        {
            BufferListener bl = (BufferListener)e.nextElement();
            bl.onChunk(this, buffer, size);
            if (mono)
            {
                return;
            }
        }
    }


    /**
     * Notify listeners about the buffer
     * being flushed.
     */

    private void notifyFlushed(int size)
    {
        boolean mono = SyncQueue.enabled;

        byte[] contents = limitReached? null: buffer;
        Enumeration e = listeners.elements();
        while (e.hasMoreElements())
        {
            BufferListener bl = (BufferListener)e.nextElement();
            bl.onFlush(this, contents, size);
            if (mono)
            {
                return;
            }
        }
    }
}
