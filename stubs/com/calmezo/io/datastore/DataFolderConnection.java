package com.calmezo.io.datastore;

import java.io.IOException;

/*
 * Stand-in for com.calmezo.io.datastore.DataFolderConnection of the SyncML server engine (com.calmezo), which no package registry serves.
 * An open connection to one data folder.
 */
public interface DataFolderConnection {

    DataFolder getDataFolder();

    void remove(String id, boolean syncmlRemove) throws IOException;
}
