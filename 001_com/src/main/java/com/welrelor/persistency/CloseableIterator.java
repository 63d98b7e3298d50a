package com.welrelor.persistency;


/**
 * An iterator that frees its resources (ie. database locks) when closed.
 */
public interface CloseableIterator extends com.welrelor.data.CloseableIterator {
    /**
     * Releases the iteration's resources. Call it when done, even if iteration stops early.
     */
    void close()
    throws Exception;
}
