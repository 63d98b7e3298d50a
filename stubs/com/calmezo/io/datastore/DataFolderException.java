package com.calmezo.io.datastore;

/*
 * Stand-in for com.calmezo.io.datastore.DataFolderException of the SyncML server engine (com.calmezo), which no package registry serves.
 * Failure of an operation on a data folder.
 */
public class DataFolderException extends DataStoreException {

    public DataFolderException(String message) {
        super(message);
    }
}
