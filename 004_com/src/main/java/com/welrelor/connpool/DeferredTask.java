package com.welrelor.connpool;

/**
 *  A runnable deferred task queued on a {@link TransactionScope}, together with its flag.
 */
class DeferredTask {
    private boolean async;
    private Runnable task;

    DeferredTask(Runnable task, boolean async) {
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
