/*
 * An immutable, serializable list with no elements: size is zero and every index lookup throws.
 */
package com.welrelor.util;

import java.io.Serializable;
import java.util.AbstractList;

public class EmptyList extends AbstractList implements Serializable {
    @Override
    public int size() {
        return 0;
    }

    @Override
    public Object get(int index) {
        throw new IndexOutOfBoundsException();
    }
}
