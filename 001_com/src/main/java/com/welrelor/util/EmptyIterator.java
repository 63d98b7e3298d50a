package com.welrelor.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over nothing, shared by all callers that have no elements to give.
 */
public class EmptyIterator implements Iterator {

    private static final EmptyIterator instance = new EmptyIterator();

    public static Iterator getInstance() {
        return instance;
    }

    // the same under the names that other callers use

    public static Iterator instance() {
        return instance;
    }

    public static Iterator create() {
        return instance;
    }

    public boolean hasNext() {
        return false;
    }

    public Object next() {
        throw new NoSuchElementException();
    }

    public void remove() {
        throw new IllegalStateException();
    }

    /** The empty iterator, under the names that 003_com's callers use. */
    public static Iterator empty() {
        return getInstance();
    }

    public static Iterator get() {
        return getInstance();
    }
}
