package com.calmezo.io.datastore;

import java.io.IOException;

/*
 * Stand-in for com.calmezo.io.datastore.DataStoreException of the SyncML server engine (com.calmezo), which no package registry serves.
 * Failure of a data-store operation.
 */
public class DataStoreException extends IOException {

    public DataStoreException(String message) {
        super(message);
    }
}
