/*
 * Wraps an Enumeration as an Iterator by forwarding each call, so the elements are walked once and
 * read-only.
 */
package com.welrelor.util;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Adapts an Enumeration to the Iterator interface.
 *
 */
public class EnumerationIterator implements Iterator {
    private Enumeration enumeration;

    public void remove() {
        // An Enumeration cannot delete elements, so removal is refused.
        throw new UnsupportedOperationException();
    }

    public Object next() {
        return enumeration.nextElement();
    }

    public boolean hasNext() {
        return enumeration.hasMoreElements();
    }

    public EnumerationIterator(Enumeration enumeration) {
        this.enumeration = enumeration;
    }
}
