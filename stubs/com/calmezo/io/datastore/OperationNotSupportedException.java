package com.calmezo.io.datastore;

/*
 * Stand-in for com.calmezo.io.datastore.OperationNotSupportedException of the SyncML server engine (com.calmezo), which no package registry serves.
 * An operation that a folder or element does not offer.
 */
public class OperationNotSupportedException extends DataStoreException {

    public OperationNotSupportedException(String message) {
        super(message);
    }
}
