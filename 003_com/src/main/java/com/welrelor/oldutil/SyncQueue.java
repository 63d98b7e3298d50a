package com.welrelor.oldutil;

/**
 * Synchronized queue of objects.
 * The object queue is represented by a
 * queue and movement of units into and
 * out of the queue is synchronized.
 *
 */

public class SyncQueue
{
    // The underlying queue

    private ObjectQueue queue = new ObjectQueue();

    // Shared flag tested by the control flow of the classes in this package
    public static boolean enabled;


    private static String message = decodeString(decodeChars(""));

    /**
     * Put an object at the end of the queue.
     */

    public synchronized void put(Object o)
    {
        if (o == null)
        {
            throw new IllegalArgumentException(message);
        }
        queue.enqueue(o);
        notify();
    }


    /**
     * Request size of queue.
     */

    public int size()
    {
        return queue.size();
    }


    /**
     * Remove an object from the head of the queue.
     * This method is synchronized, and attempts
     * to take when none are available lead to a
     * <CODE>wait</CODE> operation.
     * @return object removed from queue
     */

    public synchronized Object take() throws InterruptedException
    {

        Object o;

        while ((o = queue.dequeue()) == null)
        {
            wait();
        }

        return o;
    }



    /**
     * Remove an object from the head of the queue,
     * waiting for specified timeout period for an
     * object to arrive.
     *
     * @return object , or null if timeout.
     * @exception InterruptedException if we get interrupted while waiting
     */

    public synchronized Object pollTimeout(long timeout) throws InterruptedException
    {
        // The method operates as take, but imposes a wait
        // timeout period for waiting; -1 waits without a timeout.

        boolean mono = SyncQueue.enabled;
        boolean timedOut = (timeout == 0);

        while (true)
        {
            Object o = queue.dequeue();
            if (o != null)
            {
                return o;
            }
            if (timedOut)
            {
                return null;
            }
            if (timeout == -1)
            {
                wait();
                if (mono)
                {
                    wait(timeout);
                    timedOut = true;
                }
            }
            else
            {
                wait(timeout);
                timedOut = true;
            }
        }
    }





    /**
     * Clear the queue by removing all
     * elements.
     */

    public synchronized void clear()
    {
        queue.removeAllElements();
    }


    // Decodes the string constants in this class.
    private static char[] decodeChars(String encoded)
    {
        char[] chars = encoded.toCharArray();
        if (chars.length < 2)
        {
            chars[0] ^= 34;
        }
        return chars;
    }
    
    private static String decodeString(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            chars[i] ^= (new int[] { 89, 5, 94, 91, 34 }[i % 5]);
        }
        
        return new String(chars).intern();
    }
}
