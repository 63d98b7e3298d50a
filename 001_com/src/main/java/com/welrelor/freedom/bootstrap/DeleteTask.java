/*
 * Deletes one user path through the store and can give the freed space back to the user's quota.
 * The path is resolved to a real file, and only an existing file is deleted with deleteTree, which
 * adds up freed bytes in a DeleteStatus. Every failure is logged. With ignoreErrors the failure is
 * swallowed; otherwise a FileNotFoundException is rethrown unchanged and any other Throwable is
 * wrapped in WrappedRuntimeException.
 */
package com.welrelor.freedom.bootstrap;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.model.FileNotFoundException;
import com.welrelor.util.ThrowingRunnable;
import com.welrelor.util.WrappedRuntimeException;

import java.io.File;

/**
 * Deletes a file or directory tree from the file store, optionally adjusting
 * the user's quota by the space freed.
 */
class DeleteTask implements ThrowingRunnable {
    private final FileStore store;
    private final UserAccount session;
    private final String path;
    private final boolean ignoreErrors;
    private final boolean adjustQuota;


    public void run() throws Exception {
        File realpath = null;
        DeleteStatus stat = null;
        try {
            realpath = store.resolvePath(session, path, 2);
            // A path that does not exist is not an error; stat stays null, so no quota change
            // happens below.
            if (realpath.exists()) {
                stat = new DeleteStatus(store, null);
                store.deleteTree(session, realpath, path, stat);
                // deleteTree reports failure through stat.success rather than by throwing; the
                // Exception thrown here goes to the Throwable handler below like any other
                // failure.
                if (!stat.success) {
                    throw new Exception("delete() failed");
                }
            }
        } catch (FileNotFoundException e) {
            if (ignoreErrors) {
                store.getLog().log(0, "Error while trying to delete '" + path + "' for user '" + session.getUsername() + "'. Ignored.");
                store.getLog().log(0, e);
            } else {
                store.getLog().log(0, "Error while trying to delete '" + path + "' for user '" + session.getUsername());
                throw e;
            }
        } catch (Throwable t) {
            if (ignoreErrors) {
                // A null realpath means resolvePath itself failed, so only the virtual path can be
                // logged.
                if (realpath != null) {
                    store.getLog().log(0, "Error while trying to delete '" + realpath.getAbsolutePath() + "' for user '" + session.getUsername() + ". Ignored.");
                } else {
                    store.getLog().log(0, "Error while trying to delete vfile '" + path + "' for user '" + session.getUsername() + ". Ignored.");
                }

                store.getLog().log(0, t);
            } else {
                if (realpath != null) {
                    store.getLog().log(0, "Error while trying to delete '" + realpath.getAbsolutePath() + "' for user '" + session.getUsername());
                } else {
                    store.getLog().log(0, "Error while trying to delete vfile '" + path + "' for user '" + session.getUsername());
                }

                throw new WrappedRuntimeException(t);
            }
        }
        // This also runs after an ignored error if stat was already created, so bytes freed before
        // the failure are still credited. The amount is negated, e.g. 4096 bytes freed gives an
        // update of -4096.
        if (adjustQuota && stat != null && stat.bytesFreed != 0) {
            store.updateQuota(session, path, -1 * stat.bytesFreed);
        }
    }


    DeleteTask(FileStore store, UserAccount session, String path,
               boolean ignoreErrors, boolean adjustQuota) {

        this.store = store;
        this.session = session;
        this.path = path;
        this.ignoreErrors = ignoreErrors;
        this.adjustQuota = adjustQuota;
    }
}
