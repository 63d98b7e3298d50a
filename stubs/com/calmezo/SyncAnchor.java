package com.calmezo;

/*
 * Stand-in for com.calmezo.SyncAnchor of the SyncML server engine (com.calmezo), which no package registry serves.
 * A synchronisation anchor: the time of a synchronisation, as the engine stores it in text.
 */
public class SyncAnchor {

    private final long time;

    public SyncAnchor(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    /** The anchor written by {@link #toString()}; null for null or empty text. */
    public static SyncAnchor parse(String text) {
        if (text == null || text.length() == 0)
            return null;
        return new SyncAnchor(Long.parseLong(text.trim()));
    }

    public String toString() {
        return Long.toString(time);
    }
}
