/*
 * Runs forever as a background task: it sleeps for the cache's default expiry interval, then scans
 * the cache's queue and removes each entry whose expiry time has passed. Due entries are gathered
 * first and removed in a second pass, so removal starts only after the queue iteration ends.
 */
package com.welrelor.util;

import java.util.ArrayList;
import java.util.Iterator;

class ExpiryReaper implements Runnable {
    private final ExpiringCache cache;

    ExpiryReaper(ExpiringCache cache) {
        this.cache = cache;
    }

    /** Repeatedly sleeps and then removes the values in the cache whose
     * expirations are due.
     */
    public void run() {
        while (true) {
            try {
                try {
                    // An interrupt only ends this sleep early; the loop then scans and goes on.
                    Thread.sleep(ExpiringCache.defaultExpiryOf(cache));
                } catch (InterruptedException ex) {
                }

                // enumerate all for expire breach and then expire
                long currentTime = System.currentTimeMillis();
                ArrayList expiryList = null;

                synchronized (this) {
                    Iterator iter = ExpiringCache.queueOf(cache).listIterator();

                    while (iter.hasNext()) {
                        CacheEntry e = (CacheEntry) iter.next();

                        // An expiresAt of -1 marks an entry that never expires; other entries are
                        // compared with the one time taken before the scan.
                        if ((e.expiresAt != -1) && (e.expiresAt < currentTime)) {
                            if (expiryList == null) {
                                expiryList = new ArrayList();
                            }

                            expiryList.add(e);
                        }
                    }

                    // reap
                    if (expiryList != null) {
                        for (Iterator i = expiryList.iterator();
                                i.hasNext();) {
                            CacheEntry next = (CacheEntry) i.next();
                            cache.remove(next.key);
                        }
                    }
                }
            } catch (Throwable ex) {
                // Any failure is logged and the loop keeps running, so one bad pass does not stop
                // later reaping.
                LeveledLogger.getInstance()
                             .log(0, ex);
            }
        }
    }
}
