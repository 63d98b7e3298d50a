package com.calmezo.io.datastore.impl;

import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataStoreConnection;

/*
 * Stand-in for com.calmezo.io.datastore.impl.AbstractDataFolder of the SyncML server engine (com.calmezo), which no package registry serves.
 * Base of the data folders of a data store.
 */
public abstract class AbstractDataFolder implements DataFolder {

    private final DataStoreConnection store;

    protected AbstractDataFolder(DataStoreConnection store) {
        this.store = store;
    }

    public DataStoreConnection getDataStoreConnection() {
        return store;
    }
}
