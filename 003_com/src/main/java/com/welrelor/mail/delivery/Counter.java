/*
 * Counts events with a synchronized increment and compares the running total against a
 * caller-supplied limit.
 */
package com.welrelor.mail.delivery;

class Counter {
    private int count;

    Counter() {
    }

    public synchronized void increment() {
        ++this.count;
    }

    public boolean isBelow(int limit) {
        return this.count < limit;
    }
}
