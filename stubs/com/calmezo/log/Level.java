package com.calmezo.log;

/*
 * Stand-in for com.calmezo.log.Level of the SyncML server engine (com.calmezo), which no package registry serves.
 * The level of a log event.
 */
public class Level {

    private final int value;

    public Level(int value) {
        this.value = value;
    }

    public int toInt() {
        return value;
    }
}
