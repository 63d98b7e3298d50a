package com.welrelor.util;

import java.util.AbstractCollection;
import java.util.Iterator;

/**
 * An immutable, read-only Collection implementation that is always empty.
 */
public class EmptyCollection extends AbstractCollection {

  public int size() {
    return 0;
  }

  private static EmptyCollection EMPTY = new EmptyCollection();

  public Iterator iterator() {
    return EmptyIterator.getInstance();
  }

  /**
   * Gets a constant instance of an empty collection.
   *
   * @return An empty collection.
   */
  public static EmptyCollection getEmpty() {
    return EMPTY;
  }
}
