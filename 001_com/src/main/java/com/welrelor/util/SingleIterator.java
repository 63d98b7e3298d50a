package com.welrelor.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over exactly one element.
 */
public class SingleIterator implements Iterator {
    private Object element;
    private boolean done;

    public SingleIterator(Object element) {
        this.element = element;
    }

    public boolean hasNext() {
        return !done;
    }

    public Object next() {
        if (done) {
            throw new NoSuchElementException();
        }
        done = true;
        return element;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
