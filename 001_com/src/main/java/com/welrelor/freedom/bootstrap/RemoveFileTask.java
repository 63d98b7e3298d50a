/*
 * Task that, when run, calls the store's setVisible with false for one user's path, the same call
 * used for a one-path delete.
 */
package com.welrelor.freedom.bootstrap;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.util.ThrowingRunnable;

class RemoveFileTask implements ThrowingRunnable {
    private final FileStore store;
    private final UserAccount session;
    private final String path;

    public void run() throws Exception {
        store.setVisible(session, path, false);
    }


    RemoveFileTask(FileStore store, UserAccount session, String path) {
        this.store = store;
        this.session = session;
        this.path = path;
    }
}
