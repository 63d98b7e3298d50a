package com.calmezo.io.datastore;

import java.io.IOException;

/*
 * Stand-in for com.calmezo.io.datastore.DataSetIterator of the SyncML server engine (com.calmezo), which no package registry serves.
 * An iterator over folders or elements that holds resources until it is closed.
 */
public interface DataSetIterator {

    boolean hasNext() throws IOException;

    Object next() throws IOException;

    void close() throws IOException;
}
