/*
 * Declares reading a count and resetting it; no behavior is defined here.
 */
package com.welrelor.folders;

/** Counter. */
public interface Counter {
    int getCount();

    void reset();
}
