package com.calmezo.io.datastore;

/*
 * Stand-in for com.calmezo.io.datastore.InvalidElementIDException of the SyncML server engine (com.calmezo), which no package registry serves.
 * An element id that names no element.
 */
public class InvalidElementIDException extends DataStoreException {

    public InvalidElementIDException(String message) {
        super(message);
    }
}
