package com.calmezo.io.spi;

/*
 * Stand-in for com.calmezo.io.spi.ConnectionFactory of the SyncML server engine (com.calmezo), which no package registry serves.
 * The factory that the engine loads by name to open data-store connections.
 */
public interface ConnectionFactory {
}
