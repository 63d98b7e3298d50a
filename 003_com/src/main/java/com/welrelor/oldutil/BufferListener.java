package com.welrelor.oldutil;

/**
 * Told by a {@link BufferingOutputStream} about the data that passes through it.
 */
public interface BufferListener {

    /** <code>size</code> bytes were added to the buffer. */
    void onChunk(BufferingOutputStream stream, byte[] buffer, int size);

    /** The buffer is flushed; <code>buffer</code> is null when the stream's limit was reached. */
    void onFlush(BufferingOutputStream stream, byte[] buffer, int size);
}
