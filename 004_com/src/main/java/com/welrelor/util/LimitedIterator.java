/*
 * Caps how many elements are taken from a wrapped iterator; a limit of -1 means no cap. remove is
 * not supported.
 */
package com.welrelor.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class LimitedIterator implements Iterator
{
    private int remaining;
    private Iterator iterator;

    public LimitedIterator( Iterator iterator, int maxValues )
    {
        this.iterator = iterator;
        this.remaining = maxValues;
    }

    public boolean hasNext()
    {
        // Example: with maxValues 2, two next calls bring remaining to 0, and hasNext is then
        // false even if the source has more. A limit of 0 yields nothing.
        return ( remaining == -1 || remaining > 0 ) && iterator.hasNext();
    }

    public Object next() throws NoSuchElementException
    {
        if ( !hasNext() )
        {
            throw new NoSuchElementException();
        }
        Object next = iterator.next();
        if ( remaining != -1 )
        {
            --remaining;
        }
        return next;
    }

    public void remove() throws IllegalStateException
    {
        // Always throws, so the wrapped iterator is never modified.
        throw new IllegalStateException();
    }
}
