/*
 * Iterator that yields the constructor's value exactly once, even when that value is null.
 */
package com.welrelor.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator that returns a single value.
 */
public class SingleValueIterator implements Iterator {
  private Object value;
  boolean hasMore;

  public SingleValueIterator(Object value) {
    this.value = value;
    this.hasMore = true;
  }

  public boolean hasNext() {
    return hasMore;
  }

  public Object next() throws NoSuchElementException {
    if (hasMore) {
      // Clearing the flag before returning makes a second call throw instead of repeating the
      // value.
      hasMore = false;
      return value;
    } else {
      throw new NoSuchElementException();
    }
  }

  public void remove() throws UnsupportedOperationException {
    throw new UnsupportedOperationException();
  }

}
