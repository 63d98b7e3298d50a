package com.calmezo.io;

/*
 * Stand-in for com.calmezo.io.Connection of the SyncML server engine (com.calmezo), which no package registry serves.
 * A connection that the engine opens through a connection factory.
 */
public interface Connection {
}
