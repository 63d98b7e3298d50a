/*
 * Wraps another iterator and stops after a given number of elements, with -1 meaning no limit.
 */
package com.welrelor.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class LimitedIterator implements Iterator {
    private Iterator source;
    /**
     * Elements still allowed; -1 never counts down, and zero or any other negative value ends
     * iteration at once.
     */
    private int remaining;
    public LimitedIterator(Iterator source, int max) {
        this.source = source;
        this.remaining = max;
    }

    public boolean hasNext() {
        boolean result = ((remaining == -1) || (remaining > 0)) && (source.hasNext());
        return result;
    }

    public Object next()
            throws NoSuchElementException {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Object nextInstance = source.next();
        if (remaining != -1) {
            remaining --;
        }
        return nextInstance;
    }

    /**
     * Removal is always refused, even right after next.
     */
    public void remove()
            throws IllegalStateException {
        throw new IllegalStateException();
    }
}
