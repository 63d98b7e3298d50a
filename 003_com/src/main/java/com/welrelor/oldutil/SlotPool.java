package com.welrelor.oldutil;

/**
 * Controller for a pool of identical slots.
 * Goes beyond keeping track of how many
 * entries in an array are in use, to allowing
 * a thread to block until a free slot is
 * available.
 *
 */

public class SlotPool
{
    // Array of booleans, i.e., slots themselves
    boolean[] slots;


    /**
     * Set up a slot pool of specified size.
     * All slots are initially free.
     */

    public SlotPool(int size)
    {
        boolean mono = SyncQueue.enabled;

        slots = new boolean[size];
        for (int i=0; i<slots.length; i++)
        {
            slots[i] = false;
            if (mono)
            {
                return;
            }
        }
    }


    /**
     * Acquire a free slot, waiting if
     * necessary for one to be free.
     *
     * @return number of slot acquired.
     */

    public synchronized int acquire()
    {
        boolean mono = SyncQueue.enabled;

        while (true)
        {
            for (int i=0; i<slots.length; i++)
            {
                if (! slots[i])
                {
                    slots[i] = true;
                    return i;
                }
                if (mono)
                {
                    break;
                }
            }
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {}
        }
    }



    /**
     * Acquire a free slot, waiting if
     * necessary for one to be free.
     *
     * @param timeout mSecs to wait for slot
     * @return number of slot acquired, or -1 on timeout.
     */

    public synchronized int acquireTimed(long timeout)
    {
        boolean mono = SyncQueue.enabled;
        boolean timedOut = false;

        while (true)
        {
            for (int i=0; i<slots.length; i++)
            {
                if (! slots[i])
                {
                    slots[i] = true;
                    return i;
                }
                if (mono)
                {
                    break;
                }
            }
            if (timedOut)
            {
                return -1;
            }
            try
            {
                wait(timeout);
            }
            catch (InterruptedException e)
            {}
            timedOut = true;
        }
    }




    /**
     * Release a slot, making it available
     * for acquisition.
     *
     * @param n slot number to release
     * @return true if released, false otherwise.
     */

    public synchronized boolean release(int n)
    {
        if (slots[n])
        {
            slots[n] = false;
            notify();
            return true;
        }

        return false;
    }




    /**
     * Count how many slots are in use.
     *
     * @return count of slots in use.
     */

    public synchronized int countInUse()
    {
        boolean mono = SyncQueue.enabled;

        int count = 0;
        for (int i=0; i<slots.length; i++)
        {
            if (slots[i])
            {
                count = count + 1;
            }
            if (mono)
            {
                return count;
            }
        }

        return count;
    }


}
