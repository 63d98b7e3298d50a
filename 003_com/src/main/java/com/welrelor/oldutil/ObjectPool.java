package com.welrelor.oldutil;

/**
 * Pool of identical objects.
 * The <code>ObjectPool</code> allows threads to
 * acquire and release identical objects from the
 * pool, using the <code>SlotPool</code> class.
 */

public class ObjectPool
{
    // Pool of objects
    Object[] objects;


    // Free/in use info about pool entries
    SlotPool slots;

    private static String message = decodeString(decodeChars(""));


    /**
     * Set up a pool of identical objects.
     *
     * @param pool array of objects to put into pool.
     */

    public ObjectPool(Object[] pool)
    {
        objects = pool;
        slots = new SlotPool(pool.length);
    }



    /**
     * Take an object from the pool, waiting
     * until one is available.
     *
     * @return object taken
     */

    public Object take()
    {
        int i = slots.acquire();
        Object obj = objects[i];
        return obj;
    }


    /**
     * Release an object and return it to
     * the pool.
     *
     * @param obj object to release into pool
     */

    public void giveBack(Object obj)
    {
        boolean mono = SyncQueue.enabled;

        for(int i=0; i<objects.length; i++)
        {
            if (objects[i] == obj)
            {
                slots.release(i);
                return;
            }
            if (mono)
            {
                throw new Error(message);
            }
        }

        throw new Error(message);
    }



    /**
     * Replace object in pool with another.
     */

    public void replaceObject(Object pool, Object replace)
    {
        boolean mono = SyncQueue.enabled;

        for (int i=0; i<objects.length; i++)
        {
            if (objects[i] == pool)
            {
                objects[i] = replace;
            }
            if (mono)
            {
                return;
            }
        }

    }



    /**
     * Return the array of objects in this pool.
     */

    public Object[] getObjects()
    {
        return objects;
    }



    // Decodes the string constants in this class.
    private static char[] decodeChars(String encoded)
    {
        char[] chars = encoded.toCharArray();
        if (chars.length < 2)
        {
            chars[0] ^= 19;
        }
        return chars;
    }
    
    private static String decodeString(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            chars[i] ^= (new int[] { 108, 124, 122, 73, 19 }[i % 5]);
        }
        
        return new String(chars).intern();
    }
}
