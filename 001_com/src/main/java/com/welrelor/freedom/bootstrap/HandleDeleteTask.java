/*
 * Task that, when run, asks the store to clean up one FileHandle for one user. It only holds the
 * store, session and handle it is given.
 */
package com.welrelor.freedom.bootstrap;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.util.ThrowingRunnable;

/**
 * Cleans up a file handle for a user when run.
 */
class HandleDeleteTask implements ThrowingRunnable {

    private final FileStore store;
    private final FileHandle handle;
    private final UserAccount session;

    public void run() throws Exception {
        store.cleanupHandle(session, handle);
    }


    HandleDeleteTask(FileStore store, UserAccount session, FileHandle handle) {
        this.store = store;
        this.session = session;
        this.handle = handle;
    }
}
