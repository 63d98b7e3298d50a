package com.welrelor.oldutil;

/**
 * LRU cache for General objects.
 * 
 * This isn't a particularly efficient implementation,
 * and can not be configured to limit memory use. It
 * is intended to cache general objects.
 */

public class LruCache
{
    // Maximum number of entries in queue
    int capacity;

    ObjectQueue entries = new ObjectQueue();
    
    /*
     * One cache entry. Entries are compared
     * on the basis of a key.
     */

    class Entry
    {
        // Key used to compare entry
        Object key;

        // Value returned
        Object value;

        // True if entries have equal keys

        @Override
        public boolean equals(Object e)
        {
            if (e instanceof Entry)
            {
                Entry other = (Entry)e;
                return key.equals(other.key);
            }
            return false;
        }
    }


    /**
     * New LRU cache for specified capacity.
     *  
     * @param capacity maximum number of entries in cache
     *        before entries are deleted.
     */

    public LruCache(int capacity)
    {
        this.capacity = capacity;
    }

    /**
     * Add an entry into cache. The key is used
     * when searching for an entry and not the
     * value.
     *
     * @param key used to find entry in <code>get()</code>.
     * @param value the value of the entry.
     */

    public void put(Object key, Object value)
    {
        Entry entry = new Entry();
        entry.key = key;
        entry.value = value;
        entries.enqueue(entry);
        
        // Remove an entry too many
        
        if (entries.size() > capacity)
        {
            // A rough and ready implementation of LRU is
            // achieved by removing the head (oldest) entry
            // when there are too many entries.
            entries.dequeue();
        }
    }

    /**
     * Get the value with the specified key.
     * This doesn't move the value to the front
     * of the key queue.
     *
     * @param key key used to compare with values in cache
     * @return value, or null if not found.
     */

    public Object get(Object key)
    {
        Entry seek = new Entry();
        seek.key = key;
        Entry found = (Entry)entries.find(seek);
        if (found == null)
        {
            return null;
        }
        return found.value;
    }
}
