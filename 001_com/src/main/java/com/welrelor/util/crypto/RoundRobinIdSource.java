package com.welrelor.util.crypto;

/**
 * A number of producers, each holding a range of ids from the allocator, asked in turn.
 */
public class RoundRobinIdSource implements IdSource {
    private final RangeAllocator allocator;
    private final long[][] ranges;
    private final int[] used;
    private int next;

    public RoundRobinIdSource(RangeAllocator allocator, int producers) {
        this.allocator = allocator;
        int n = Math.max(1, producers);
        ranges = new long[n][];
        used = new int[n];
    }

    public synchronized long nextId() throws Exception {
        int p = next;
        next = (next + 1) % ranges.length;
        if (ranges[p] == null || used[p] == ranges[p].length) {
            ranges[p] = allocator.nextRange();
            used[p] = 0;
        }
        return ranges[p][used[p]++];
    }
}
