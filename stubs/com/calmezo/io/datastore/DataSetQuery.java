package com.calmezo.io.datastore;

import java.io.IOException;

/*
 * Stand-in for com.calmezo.io.datastore.DataSetQuery of the SyncML server engine (com.calmezo), which no package registry serves.
 * A query over a data folder.
 */
public interface DataSetQuery {

    void close() throws IOException;
}
