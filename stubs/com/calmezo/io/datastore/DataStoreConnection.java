package com.calmezo.io.datastore;

import com.calmezo.io.Connection;

/*
 * Stand-in for com.calmezo.io.datastore.DataStoreConnection of the SyncML server engine (com.calmezo), which no package registry serves.
 * An open connection to a data store (the folders of one user).
 */
public interface DataStoreConnection extends Connection {
}
