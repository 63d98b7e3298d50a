package com.welrelor.freedom.support;

/**
 * A block of data asked for is larger than the server may hand out at once.
 */
public class ChunkTooLargeException extends RuntimeException {
    public ChunkTooLargeException(long size) {
        super("Chunk too large: " + size);
    }
}
