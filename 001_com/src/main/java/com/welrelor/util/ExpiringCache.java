package com.welrelor.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A cache of at most a given number of entries, each dropped when its time is up. An entry put
 * without a time lives for the cache's default time; a "hard" entry (put with a non-zero hard
 * flag) is not dropped to make room. When the cache is full, the oldest other entry goes first.
 */
public class ExpiringCache {
    private static final long DEFAULT_EXPIRY = 60 * 1000;

    private final long maxSize;
    private final long defaultExpiry;
    private final String name;
    private final Map entries = new HashMap();
    private final LinkedList queue = new LinkedList();

    public ExpiringCache(long maxSize, long defaultExpiry) {
        this(maxSize, defaultExpiry, null);
    }

    public ExpiringCache(long maxSize) {
        this(maxSize, DEFAULT_EXPIRY, null);
    }

    public ExpiringCache(long maxSize, String name) {
        this(maxSize, DEFAULT_EXPIRY, name);
    }

    private ExpiringCache(long maxSize, long defaultExpiry, String name) {
        this.maxSize = maxSize;
        this.defaultExpiry = defaultExpiry;
        this.name = name;
    }

    static long defaultExpiryOf(ExpiringCache cache) {
        return cache.defaultExpiry;
    }

    static List queueOf(ExpiringCache cache) {
        return cache.queue;
    }

    /**
     * Whether the cache is used by several threads. Its methods always take the cache's lock, so
     * a cache kept for one session only (false) works the same.
     */
    public void setSynchronized(boolean shared) {
    }

    public String getName() {
        return name;
    }

    public synchronized Object get(Object key) {
        CacheEntry e = (CacheEntry) entries.get(key);
        if (e == null) {
            return null;
        }
        if (e.expiresAt != -1 && e.expiresAt < System.currentTimeMillis()) {
            remove(key);
            return null;
        }
        return e.value;
    }

    public void put(Object key, Object value) {
        put(key, value, 0, defaultExpiry);
    }

    public void put(Object key, Object value, long hard) {
        put(key, value, hard, defaultExpiry);
    }

    /**
     * @param timeout milliseconds the entry lives; -1 for ever
     */
    public synchronized void put(Object key, Object value, long hard, long timeout) {
        remove(key);
        long expiresAt = timeout < 0 ? -1 : System.currentTimeMillis() + timeout;
        CacheEntry e = new CacheEntry(this, key, value, hard, expiresAt);
        entries.put(key, e);
        queue.addLast(e);
        for (Iterator i = queue.iterator(); i.hasNext() && entries.size() > maxSize;) {
            CacheEntry old = (CacheEntry) i.next();
            if (old.timeout == 0 && old != e) {
                i.remove();
                entries.remove(old.key);
            }
        }
    }

    public synchronized Object remove(Object key) {
        CacheEntry e = (CacheEntry) entries.remove(key);
        if (e == null) {
            return null;
        }
        queue.remove(e);
        return e.value;
    }

    public synchronized void clear() {
        entries.clear();
        queue.clear();
    }

    public synchronized int size() {
        return entries.size();
    }
}
