/*
 * Keeps a cached SequenceCounter per account id, built over an IdRangeAllocator on first use, and
 * returns its peeked or next value through two synchronized methods. The most recently constructed
 * tracker is published in the static instance field.
 */
package com.welrelor.freedom.sync;

import com.welrelor.util.Cache;
import com.welrelor.util.TypedProperties;
import com.welrelor.util.range.SequenceCounter;
import com.welrelor.util.range.SequenceSource;

public class UsageTracker
{
    private Cache cache;
    public static UsageTracker instance;
    
    public UsageTracker(TypedProperties properties) throws Exception
    {
        instance = this;
        cache = new Cache(5000L);
    }
    
    private SequenceSource getOrCreateCounter(long id_provider, long id_account) throws Exception 
    {
        // The key ignores id_provider, so the provider id matters only when a counter is first
        // created for an account.
        Long key = new Long(id_account);
        SequenceCounter counter = (SequenceCounter) cache.get(key);
        
        if (counter == null)
        {
            IdRangeAllocator allocator = new IdRangeAllocator(10, id_provider, id_account);
            counter = new SequenceCounter(allocator);
            cache.put(key, counter, 1L);
        }
        return counter;
    }
    
    public synchronized long getCount(long id_provider, long id_account) throws Exception
    {
        long usage = getOrCreateCounter(id_provider, id_account).peek();
        return usage;
    }
    
    public synchronized long getTotal(long id_provider, long id_account) throws Exception
    {
        return getOrCreateCounter(id_provider, id_account).next();
    }
}
