package com.welrelor.util.crypto;

/**
 * Takes the ids of a source in ranges of a given size.
 */
public class RangeAllocator {
    private final int chunkSize;
    private final IdSource pool;

    public RangeAllocator(int chunkSize, IdSource pool) {
        this.chunkSize = Math.max(1, chunkSize);
        this.pool = pool;
    }

    public synchronized long[] nextRange() throws Exception {
        long[] ids = new long[chunkSize];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = pool.nextId();
        }
        return ids;
    }
}
