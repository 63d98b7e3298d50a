package com.calmezo.log;

/*
 * Stand-in for com.calmezo.log.LogListener of the SyncML server engine (com.calmezo), which no package registry serves.
 * A receiver of the engine's log events.
 */
public interface LogListener {

    void log(LogEvent event);
}
