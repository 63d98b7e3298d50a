/*
 * Gives each thread its own StreamCopier, created on first get with a 2048-element buffer.
 */
package com.welrelor.util;

class ThreadLocalBuffer extends ThreadLocal {
    ThreadLocalBuffer(MarkerInterface marker) {
        this();
    }

    public Object initialValue() {
        return new StreamCopier(0x800);
    }

    private ThreadLocalBuffer() {
    }
}
