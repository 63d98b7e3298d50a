/*
 * Runs a ThrowingRunnable as a Runnable: after a successful run it rolls the embedded store back
 * if the database status is non-zero, and it hands any Exception to the AppContext's
 * translateException with true as the flag.
 */
package com.welrelor.freedom.bootstrap;

import com.welrelor.freedom.accounts.EmbeddedDatabase;
import com.welrelor.util.ThrowingRunnable;

class TaskRunner implements Runnable {
    private final AppContext errorHandler;
    ThrowingRunnable task;

    @Override
    public void run() {
        try {
            this.task.run();
            // This check runs only when the task returns normally; a thrown exception skips the
            // rollback and goes to the handler.
            if (EmbeddedDatabase.getStatus() != 0) {
                EmbeddedDatabase.rollbackStore();
            }
        } catch (Exception e) {
            this.errorHandler.translateException(e, true);
        }
    }

    TaskRunner(final AppContext errorHandler, final ThrowingRunnable task) {
        this.errorHandler = errorHandler;
        this.task = task;
    }
}
