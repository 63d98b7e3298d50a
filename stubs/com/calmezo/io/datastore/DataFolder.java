package com.calmezo.io.datastore;

import com.calmezo.io.ContentType;
import org.syncml.ext.devinf.dom.DEVINFCTTypeElement;

/*
 * Stand-in for com.calmezo.io.datastore.DataFolder of the SyncML server engine (com.calmezo), which no package registry serves.
 * A folder of a data store that a device synchronises with.
 */
public interface DataFolder {

    ContentType getContentType();

    DEVINFCTTypeElement getLocalContentType();

    String getURIName();

    DataStoreConnection getDataStoreConnection();
}
