package com.welrelor.freedom.share;

/**
 * Counts the database operations that the stores run, by operation code.
 */
public class OperationStats {
    private static final long[] counts = new long[64];

    /** Counts one operation of the given code. */
    public static void record(int code) {
        synchronized (counts) {
            counts[code]++;
        }
    }
}
