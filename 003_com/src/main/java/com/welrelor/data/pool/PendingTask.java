/*
 * Pairs a Runnable with a flag that makes ConnectionManager run it on its own thread instead of
 * inline.
 */
package com.welrelor.data.pool;

class PendingTask {
    private Runnable task;
    private boolean async;

    PendingTask(Runnable task, boolean async) {
        this.task = task;
        this.async = async;
    }

    public boolean isAsync() {
        return async;
    }

    public Runnable getTask() {
        return task;
    }
}
