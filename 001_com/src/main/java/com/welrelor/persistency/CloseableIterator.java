package com.welrelor.persistency;

import java.util.Iterator;

/**
 * An iterator that frees its resources (ie. database locks) when closed.
 */
public interface CloseableIterator extends Iterator {
    /**
     * Releases the iteration's resources. Call it when done, even if iteration stops early.
     */
    void close()
    throws Exception;
}
