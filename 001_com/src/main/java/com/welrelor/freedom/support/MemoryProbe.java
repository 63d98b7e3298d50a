package com.welrelor.freedom.support;

import java.util.Date;

/**
 * Reads the memory of the running VM, and compares dates with the moment the probe stands for
 * (the time it was made, or the time given to it).
 */
public class MemoryProbe {
    private final long time;

    public MemoryProbe() {
        this(System.currentTimeMillis());
    }

    public MemoryProbe(long time) {
        this.time = time;
    }

    /** The moment this probe stands for. */
    public long sample() {
        return time;
    }

    /** Memory the VM may still take: its maximum less what it uses now. */
    public long getAvailableMemory() {
        Runtime rt = Runtime.getRuntime();
        return rt.maxMemory() - getMemoryUsage();
    }

    public long getAvailable() {
        return getAvailableMemory();
    }

    public long read() {
        return getAvailableMemory();
    }

    /** Memory in use now. */
    public long getMemoryUsage() {
        Runtime rt = Runtime.getRuntime();
        return rt.totalMemory() - rt.freeMemory();
    }

    /** Whether the date lies after the moment of this probe. */
    public boolean isValid(Date date) {
        return date.getTime() > time;
    }

    public boolean accepts(Date date) {
        return isValid(date);
    }
}
