package com.calmezo.io.datastore;

/*
 * Stand-in for com.calmezo.io.datastore.DataFolderNotFoundException of the SyncML server engine (com.calmezo), which no package registry serves.
 * A data folder that does not exist.
 */
public class DataFolderNotFoundException extends DataStoreException {

    public DataFolderNotFoundException(String message) {
        super(message);
    }
}
