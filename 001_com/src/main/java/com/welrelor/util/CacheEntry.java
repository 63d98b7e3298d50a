package com.welrelor.util;

import java.io.Serializable;

/**
 * An expiresAt of -1 means the reaper never removes the entry. The key is kept so the reaper can
 * remove the entry from the cache.
 */
class CacheEntry implements Serializable {
    Object value;
    long timeout; // the hard flag of ExpiringCache.put: non-zero entries are not dropped to make room
    long expiresAt;
    Object key;

    CacheEntry(ExpiringCache cache, Object key, Object value, long timeout,
        long expiresAt) {
        this.value = value;
        this.timeout = timeout;
        this.key = key;
        this.expiresAt = expiresAt;
    }
}
