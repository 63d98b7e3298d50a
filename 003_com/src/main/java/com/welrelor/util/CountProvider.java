/*
 * Defines a single source for a running long count.
 */
package com.welrelor.util;

public interface CountProvider {
    long getCount();
}
