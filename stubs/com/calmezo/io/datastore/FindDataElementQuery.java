package com.calmezo.io.datastore;

/*
 * Stand-in for com.calmezo.io.datastore.FindDataElementQuery of the SyncML server engine (com.calmezo), which no package registry serves.
 * A query that finds the elements of a folder that match an element.
 */
public interface FindDataElementQuery extends DataSetQuery {
}
