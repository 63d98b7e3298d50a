package com.welrelor.oldutil;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A queue of objects.
 *
 */

public class ObjectQueue extends Vector
{

    /**
     * Add an object to the end of the queue.
     */

    public void enqueue(Object o)
    {
        addElement(o);
    }


    /**
     * Remove an object from the head of the queue.
     * @return the object taken, or null if empty
     */

    public synchronized Object dequeue()
    {
        if (size() == 0)
        {
            return null;
        }
        Object o = firstElement();
        removeElementAt(0);
        return o;
    }


    /**
     * Peek at the head of the queue.
     * Requests the object at the head of
     * the queue, but does not remove it.
     * @return the object at the head of the queue, or null if empty
     */

    public synchronized Object peek()
    {
        if (size() == 0)
        {
            return null;
        }
        return firstElement();
    }


    /**
     * Find an object in the queue that is equal
     * to the object specified.
     * @param o object to find.
     * @return object found.
     */

    public synchronized Object find(Object o)
    {
        boolean mono = SyncQueue.enabled;

        for (Enumeration e = this.elements(); e.hasMoreElements(); )
        {
            Object mark = e.nextElement();
            if (o.equals(mark))
            {
                return mark;
            }
            if (mono)
            {
                return null;
            }
        }
        return null;
    }
}
