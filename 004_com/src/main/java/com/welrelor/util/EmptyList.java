package com.welrelor.util;

import java.io.Serializable;
import java.util.AbstractList;

/**
 * A read-only, empty List implementation.
 */
public class EmptyList extends AbstractList implements Serializable {
  /**
   * Gets the size of the list, which is always 0.
   *
   * @return 0.
   */
  public int size() {
    return 0;
  }

  /**
   * Get an element at a given index. Since the list is always empty, this
   * always throws an exception.
   *
   * @param index
   *            The index of the element to get.
   * @return This method never returns; it always throws an exception.
   * @throws IndexOutOfBoundsException
   *             Always thrown, as the list is empty.
   */
  public Object get(int index) {
    throw new IndexOutOfBoundsException();
  }
}
