/*
 * Keeps values under keys, optionally within groups, and bounds the sum of their sizes by taking
 * entries out of a queue when a new entry would not fit. Lookups go through the nested EntryIndex
 * tables, while the entries queue keeps the order used for eviction. Each change to the index, the
 * queue and currentSize happens under the Cache monitor. Entries may carry a deadline; it is
 * checked when get reads the entry and by a daemon thread that the first put with a lifetime
 * starts. Removal through remove, removeGroup or clear calls the onRemove hook and stops values
 * that implement Lifecycle.
 */
package com.welrelor.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class Cache implements Serializable {
    /**
     * Sentinel stored in expiresAt for entries that never expire; put also treats a lifetime of -1
     * as this case.
     */
    public static final long NO_EXPIRY = -1;
    /**
     * Two minutes in milliseconds (2 * 60 * 1000 = 120000), used as the cleanup thread's sleep
     * interval when a constructor is given no interval.
     */
    public static final long DEFAULT_LIFETIME = 2 * 60 * 1000;
    long cleanupInterval = DEFAULT_LIFETIME;
    private long maxSize;
    /**
     * Sum of the sizes of all indexed entries; put, remove, removeGroup and clear keep it in step
     * with the queue while holding the Cache lock.
     */
    private long currentSize;
    /**
     * Created by the first put that carries a lifetime and never replaced afterwards.
     */
    private Thread cleanupThread;
    private String name;
    /**
     * When false, put rejects any lifetime other than -1 with a RuntimeException.
     */
    private boolean allowTimeouts = true;
    private Set sizeTypes;
    /**
     * When set, put ignores the caller's size and measures the value with ObjectSizer, using the
     * types in sizeTypes.
     */
    private boolean useCustomSize;

    /**
     * Record held both in the queue and in the index; group and key are stored so that an entry
     * taken from the queue can be found in the index again.
     */
    class CacheEntry implements Serializable, Comparable {
        Object value;
        Object group;
        Object key;
        long size;
        /**
         * Absolute time in milliseconds from System.currentTimeMillis, or NO_EXPIRY.
         */
        long expiresAt;

        CacheEntry(Object group,
                Object key,
                Object value,
                long size,
                long expiresAt) {
            this.value = value;
            this.size = size;
            this.key = key;
            this.group = group;
            this.expiresAt = expiresAt;
        }

        // orders entries by size, largest first
        public int compareTo(Object o) {
            // dump sorts its snapshot with Arrays.sort, which uses this ordering; sizes 10 and 40
            // compare as 40 - 10 = 30, so the size-40 entry comes first.
            return (int) (((CacheEntry) o).size - size);
        }
    }

    ;
    private EntryIndex index;
    /**
     * Holds every live entry; put appends with enqueue and eviction takes entries back with
     * dequeue, while removals pull out one specific entry with removeElement.
     */
    com.welrelor.oldutil.ObjectQueue entries;
    /**
     * Text constants used by position: strings[6] is the message for a rejected lifetime,
     * strings[7] prefixes the cleanup thread's name, and the rest label the output of summary and
     * dump.
     */
    private static String strings[] = {
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars(""))
    };

    // maps keys to entries; grouped keys live in a nested table per group
    private class EntryIndex implements Serializable {
        /**
         * Top-level table: a null group stores key to entry directly, while a non-null group maps
         * to a nested Hashtable of key to entry. Hashtable throws NullPointerException on null
         * keys and values.
         */
        private Hashtable groups = new Hashtable();

        public synchronized Object remove(Object group,
                Object key) {
            if (group == null) {
                return groups.remove(key);
            } else {
                Hashtable gr = (Hashtable) groups.get(group);

                if (gr != null) {
                    return gr.remove(key);
                }
            }

            return null;
        }

        public synchronized Object put(Object group,
                Object key,
                Object value) {
            if (group == null) {
                return groups.put(key, value);
            } else {
                Hashtable gr = (Hashtable) groups.get(group);

                if (gr == null) {
                    gr = new Hashtable();
                    // Nested tables are created on the first put into a group and dropped only by
                    // removeGroup, so removing a group's entries one by one leaves an empty table
                    // behind.
                    groups.put(group, gr);
                }

                return gr.put(key, value);
            }
        }

        public Object get(Object group,
                Object key) {
            if (group == null) {
                return groups.get(key);
            } else {
                Hashtable gr = (Hashtable) groups.get(group);

                if (gr == null) {
                    return null;
                } else {
                    return gr.get(key);
                }
            }
        }

        public void clear() {
            groups.clear();
        }

        /**
         * Detaches the whole nested table; the caller must take its entries out of the queue and
         * the size total, as Cache.removeGroup does.
         */
        public Hashtable removeGroup(Object group) {
            return (Hashtable) groups.remove(group);
        }
    }

    ;

    public Cache(long maxsize,
            String name) {
        this(maxsize, DEFAULT_LIFETIME, name);
    }

    public Cache(long maxsize) {
        this(maxsize, null);
    }

    public Cache(long maxsize,
            long cleanup_interval) {
        this(maxsize, cleanup_interval, null);
    }

    /**
     * maxsize bounds currentSize in whatever units callers pass as sizes; a null name is replaced
     * by the hex form of hashCode().
     */
    public Cache(long maxsize,
            long cleanup_interval,
            String name) {
        this.maxSize = maxsize;
        currentSize = 0;
        entries = new com.welrelor.oldutil.ObjectQueue();
        index = new EntryIndex();
        cleanupInterval = cleanup_interval;

        if (name == null) {
            name = Integer.toHexString(hashCode());
        }

        this.name = name;
    }

    public void setAllowTimeouts(boolean allow) {
        allowTimeouts = allow;
    }

    public String getName() {
        return name;
    }

    public long getMaxSize() {
        return maxSize;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public void put(Object key,
            Object value,
            long size) {
        // A lifetime of -1 means the entry never expires.
        put(key, value, size, -1);
    }

    public void put(Object key,
            Object value,
            long size,
            long lifetime) {
        put(null, key, value, size, lifetime);
    }

    /**
     * A size below zero or above maxSize is ignored and nothing is stored. Entries are taken from
     * the queue until the new total fits: with maxSize 100, currentSize 90 and a new size 30, the
     * total 120 drops to 95 once a size-25 entry is evicted. Evicted entries leave the index
     * directly, so onRemove and Lifecycle.stop are not called for them.
     */
    public void put(Object group,
            Object key,
            Object value,
            long size,
            long lifetime) {
        final boolean quiet = AbstractLogger.quiet;

        if (useCustomSize) {
            size = ObjectSizer.sizeOf(value, sizeTypes);
        }

        if ((size <= maxSize) && (size >= 0)) {
            if ((lifetime != -1) && !allowTimeouts) {
                throw new RuntimeException(strings[6]);
            }

            // A lifetime is relative and becomes an absolute deadline here; lifetime 5000 at time
            // T gives expiresAt T + 5000.
            CacheEntry e = new CacheEntry(group, key, value, size, lifetime == -1 ? lifetime : System.currentTimeMillis() + lifetime);

            synchronized (this) {
                // remove re-enters the monitor held here, so any earlier entry under this group
                // and key is stopped, passed to onRemove and subtracted from currentSize before
                // the space check.
                remove(group, key);

                long overallsize = (currentSize + size);

                // evict the oldest entries until the new one fits
                while (overallsize > maxSize) {
                    CacheEntry oldest = (CacheEntry) entries.dequeue();

                    // When the queue is empty the new entry is not stored, and currentSize keeps
                    // the value left by the removal above.
                    if (oldest == null) {
                        return;
                    }

                    index.remove(oldest.group, oldest.key);
                    overallsize -= oldest.size;

                    if (quiet) {
                        break;
                    }
                }

                entries.enqueue(e);
                index.put(group, e.key, e);
                // overallsize already has the evicted sizes subtracted, so it becomes the new
                // running total.
                currentSize = overallsize;

                // The thread is only needed once some entry can expire.
                if ((lifetime != -1) && (cleanupThread == null)) {
                    startCleanupThread();
                }

                // Values implementing Lifecycle are started on insertion and stopped on removal or
                // clear.
                if (value instanceof Lifecycle) {
                    ((Lifecycle) value).start();
                }
            }
        }
    }

    public Object get(Object key) {
        return get(null, key);
    }

    /**
     * An entry past its deadline is removed here and reported as absent, even if the cleanup
     * thread has not run yet.
     */
    public Object get(Object group,
            Object key) {
        CacheEntry e = (CacheEntry) index.get(group, key);

        if (e == null) {
            return null;
        }

        if (e.expiresAt != NO_EXPIRY) {
            if (e.expiresAt < System.currentTimeMillis()) {
                remove(e.group, e.key);
                return null;
            }
        }

        return e.value;
    }

    public boolean containsKey(Object key) {
        return containsKey(null, key);
    }

    /**
     * Does not check expiresAt, so an expired entry still counts until get or the cleanup thread
     * removes it.
     */
    public boolean containsKey(Object group,
            Object key) {
        return index.get(group, key) != null;
    }

    /**
     * Handles every entry stored under the group in one pass; an unknown group changes nothing.
     */
    public void removeGroup(Object group) {
        final boolean quiet = AbstractLogger.quiet;

        synchronized (this) {
            Hashtable r = index.removeGroup(group);

            if (r != null) {
                for (Enumeration e = r.elements(); e.hasMoreElements();) {
                    CacheEntry ce = (CacheEntry) e.nextElement();
                    entries.removeElement(ce);
                    currentSize -= ce.size;
                    onRemove(ce.value);

                    if (ce.value instanceof Lifecycle) {
                        ((Lifecycle) ce.value).stop();
                    }

                    if (quiet) {
                        break;
                    }
                }
            }
        }
    }

    public void remove(Object key) {
        remove(null, key);
    }

    /**
     * Shared removal path for put, get and the cleanup thread: it updates the index, the queue and
     * currentSize, then calls the onRemove hook and Lifecycle.stop, all while holding the Cache
     * lock.
     */
    public void remove(Object group,
            Object key) {
        synchronized (this) {
            CacheEntry r = (CacheEntry) index.remove(group, key);

            if (r != null) {
                entries.removeElement(r);
                currentSize -= r.size;
                onRemove(r.value);

                if (r.value instanceof Lifecycle) {
                    ((Lifecycle) r.value).stop();
                }
            }
        }
    }

    /**
     * Hook for subclasses; remove, removeGroup and clear call it with the value of each entry they
     * drop. It is empty here.
     */
    protected void onRemove(Object value) {
    }

    /**
     * Notifies each value before emptying the queue and the index and resetting currentSize to
     * zero.
     */
    public void clear() {
        final boolean quiet = AbstractLogger.quiet;

        synchronized (this) {
            for (Enumeration en = entries.elements(); en.hasMoreElements();) {
                CacheEntry e = (CacheEntry) en.nextElement();
                onRemove(e.value);

                if (e.value instanceof Lifecycle) {
                    ((Lifecycle) e.value).stop();
                }

                if (quiet) {
                    break;
                }
            }

            entries.removeAllElements();
            index.clear();
            currentSize = 0;
        }
    }

    /**
     * The method is synchronized and the field is checked again inside it, so two puts cannot both
     * start a thread.
     */
    private synchronized void startCleanupThread() {
        if (cleanupThread == null) {
            cleanupThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    final boolean quiet = AbstractLogger.quiet;

                    while (true) {
                        try {
                            try {
                                // An interrupt only cuts the sleep short; the loop goes on.
                                Thread.sleep(cleanupInterval);
                            } catch (InterruptedException e) {
                            }

                            long now = System.currentTimeMillis();
                            // Expired entries are collected first and removed after the scan, so
                            // the queue is not changed while its iterator is in use.
                            ArrayList removeList = null;

                            synchronized (Cache.this) {
                                Iterator li = entries.listIterator();

                                while (li.hasNext()) {
                                    CacheEntry ce = (CacheEntry) li.next();

                                    if ((ce.expiresAt != NO_EXPIRY) && (ce.expiresAt < now)) {
                                        if (removeList == null) {
                                            removeList = new ArrayList();
                                        }

                                        removeList.add(ce);
                                    }

                                    if (quiet) {
                                        break;
                                    }
                                }

                                if (removeList != null) {
                                    for (Iterator i = removeList.iterator(); i.hasNext();) {
                                        CacheEntry ce = (CacheEntry) i.next();
                                        // remove takes the Cache monitor again while this thread
                                        // already holds it, which Java monitors allow.
                                        remove(ce.group, ce.key);

                                        if (quiet) {
                                            break;
                                        }
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            // Any Throwable is logged and swallowed so the loop keeps running.
                            AbstractLogger.getInstance().logErrorAt(0, t);
                        }
                    }
                }
            }, strings[7] + getName());

            // As a daemon, the thread does not keep the JVM alive.
            cleanupThread.setDaemon(true);
            cleanupThread.start();
        }
    }

    /**
     * Swaps only the value: size, expiry, queue position and currentSize stay as they were, and
     * neither onRemove nor Lifecycle is called. Returns false when no entry exists; an expired
     * entry that has not been removed yet still counts.
     */
    public boolean replaceValue(Object group,
            Object key,
            Object val) {
        CacheEntry ce = (CacheEntry) index.get(group, key);

        if (ce != null) {
            ce.value = val;
            return true;
        }

        return false;
    }

    public boolean replace(Object key,
            Object val) {
        return replaceValue(null, key, val);
    }

    public void setSizeTypes(Set st) {
        sizeTypes = st;
    }

    public void setUseCustomSize(boolean b) {
        useCustomSize = b;
    }

    /**
     * Reports maximum size, current size and entry count, labelled by strings[3], strings[1] and
     * strings[0].
     */
    public String summary() {
        return strings[3] + getMaxSize() + strings[1] + getCurrentSize() + strings[0] + entries.size();
    }

    public String dump() {
        final boolean quiet = AbstractLogger.quiet;
        StringBuffer b = new StringBuffer(summary());
        b.append(strings[3] + getMaxSize() + strings[1] + getCurrentSize() + strings[0] + entries.size() + strings[4]);
        // Sorting a copied array leaves the order of the queue unchanged.
        CacheEntry ca[] = (CacheEntry[]) entries.toArray(new CacheEntry[entries.size()]);
        Arrays.sort(ca);

        for (Iterator i = new ArrayIterator(ca); i.hasNext();) {
            CacheEntry ce = (CacheEntry) i.next();
            // An entry with NO_EXPIRY prints as new Date(-1), one millisecond before the epoch.
            b.append("" + ce.group + ' ' + ce.key + strings[5] + ce.size
                    + strings[2] + new Date(ce.expiresAt)
                    + "\n");

            if (quiet) {
                break;
            }
        }

        return b.toString();
    }

    private static char[] toXorChars(String s) {
        char chars[] = s.toCharArray();

        if (chars.length < 2) {
            chars[0] ^= (char) 0x1A;
        }

        return chars;
    }

    // reverses the repeating five-key XOR applied to the string constants
    private static String xorDecode(char chars[]) {
        int chars_count = chars.length;

        for (int i = 0; i < chars_count; i++) {
            int mask = 0;

            switch (i % 5) {
                case 0:
                    mask = (char) '{';
                    break;

                case 1:
                    mask = (char) 'E';
                    break;

                case 2:
                    mask = (char) 19;
                    break;

                case 3:
                    mask = (char) '}';
                    break;

                case 4:
                    mask = (char) 0x1A;
                    break;
            }

            chars[i] ^= mask;
        }

        return new String(chars).intern();
    }
}
