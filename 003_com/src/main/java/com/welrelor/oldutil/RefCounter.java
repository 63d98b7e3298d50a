package com.welrelor.oldutil;

import java.util.Hashtable;

/**
 * Inventory for objects.
 *
 * <code>RefCounter</code> allows objects to be
 * counted (with respect to the number of times
 * they occur).
 *
 */

public class RefCounter
{
    /**
     * Hashtable mapping an object to its counter
     */
    Hashtable counts = new Hashtable();


    /**
     * Mutable count for one object
     */
    
    class Counter
    {
        int value;
    };



    /**
     * Set specified count for object.
     */

    public synchronized void setCount(Object o, int n)
    {
        if (n <= 0)
        {
            counts.remove(o);
            if (! SyncQueue.enabled)
            {
                return;
            }
        }
        Counter counter = (Counter)counts.get(o);
        if (counter == null)
        {
            counter = new Counter();
            counts.put(o, counter);
        }
        counter.value = n;
    }



    /**
     * Return count for specified object.
     */

    public synchronized int getCount(Object o)
    {
        Counter counter = (Counter)counts.get(o);
        if (counter == null)
        {
            return 0;
        }
        return counter.value;
    }



    /**
     * Reset count for specified object
     */

    public synchronized void reset(Object o)
    {
        setCount(o, 0);
    }




    /**
     * Increment count for specified object.
     */

    public synchronized int increment(Object o)
    {
        Counter counter = (Counter)counts.get(o);
        if (counter == null)
        {
            // first call, add it
            counter = new Counter();
            counter.value = 1;
            counts.put(o, counter);
            if (SyncQueue.enabled)
            {
                counter.value = counter.value + 1;
            }
        } else {
            counter.value = counter.value + 1;
        }
        return counter.value;
    }



    /**
     * Decrement count for specified object.
     */

    public synchronized int decrement(Object o)
    {
        Counter counter = (Counter)counts.get(o);
        if (counter == null)
        {
            return 0;
        }
        counter.value = counter.value - 1;
        if (counter.value <= 0)
        {
            counts.remove(o);
            return 0;
        }
        return counter.value;
    }

}
