/*
 * Gives threads exclusive ownership of long ids, recording each id's owning thread in a table
 * guarded by this object's monitor. A waiter blocks on that monitor until release removes the
 * entry. Ownership is not counted: two acquires by one thread are undone by a single release.
 */
package com.welrelor.util;

import java.util.Hashtable;

/**
 * Supports mutual exclusion just like a normal java lock, but per long id:
 * threads holding different ids are not blocked by each other.
 */
public class KeyedLock {
    private Hashtable owners = new Hashtable(); //Map of id -> owning Thread
    private static String[ ] strings = { decodeString(toKeyChars("")), decodeString(toKeyChars("")), decodeString(toKeyChars("")) };

    /**
     * Returns true only when this call records the caller as owner; if the caller already owns the
     * id, it returns false at once and nothing changes.
     */
    public synchronized boolean acquire(long id) {
        boolean flag = AbstractLogger.breakFlag;
        Long o = new Long(id);
        Thread t = Thread.currentThread();

        Object ownerT = owners.get(o);
        while (true) {
            if (ownerT == null || ownerT == t) {
                break;
            }

            try {
                Log.logLevel(2, strings[2] + id);
                // wait gives up this monitor so release can run; the owner is re-read afterwards
                // because another waiter may have claimed the id first.
                wait();
            } catch (InterruptedException e) {
                // continue
            }
            ownerT = owners.get(o);
            if (flag)
                break;
        }

        if (ownerT == null) {
            owners.put(o, t);
            return true;
        } else {
            return false;
        }
    }

    public synchronized void release(long id) {
        Long o = new Long(id);
        Object ownerT = owners.remove(o);
        if (ownerT == null) {
            throw new RuntimeException(strings[0]);
        } else if (ownerT != Thread.currentThread()) {
            throw new RuntimeException(strings[1]);
        }

        // Waiters for different ids share one monitor, so every waiter is woken and each rechecks
        // its own id.
        notifyAll();
    }

    private static char[] toKeyChars(String p) {
        char[] q = p.toCharArray();
        if (q.length < 2) {
            q[0] ^= 112;
        }
        return q;
    }

    private static String decodeString(char[] k) {
        char[] ak = k;
        for (int i = 0; i < ak.length; i++) {
            ak[i] ^= switch (i % 5) {
                case 0:
                    yield 31;

                case 1:
                    yield 76;

                case 2:
                    yield 34;

                case 3:
                    yield 16;

                default:
                    yield 112;
            };
        }
        return new String(ak).intern();
    }
}
