/*
 * Runnable that removes one entry from MailFolder's shared count cache while holding that folder's
 * keyed lock, so the removal cannot interleave with count updates on the same folder.
 */
package com.welrelor.freedom.sync;

class CacheEvictTask implements Runnable {

    final long folderId;

    final Object key;

    final MailFolder owner;

    CacheEvictTask(MailFolder folder, long folderId,
        Object key) {
        this.owner = folder;
        this.folderId = folderId;
        this.key = key;
    }

    public void run() {
        MailFolder.keyedLock.acquire(folderId);
        MailFolder.countCache.remove(key);
        MailFolder.keyedLock.release(folderId);
    }
}
