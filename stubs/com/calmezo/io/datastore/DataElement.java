package com.calmezo.io.datastore;

import java.io.IOException;
import java.io.InputStream;

/*
 * Stand-in for com.calmezo.io.datastore.DataElement of the SyncML server engine (com.calmezo), which no package registry serves.
 * An element (item) of a data folder.
 */
public interface DataElement {

    InputStream getInputStream() throws IOException;

    void close();
}
