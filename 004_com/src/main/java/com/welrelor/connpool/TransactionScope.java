package com.welrelor.connpool;

import com.welrelor.oldutil.ObjectQueue;
import com.welrelor.util.ThrowingRunnable;

import java.util.Stack;

/**
 *  Ties a connection lease to a unit of work and holds the listeners and
 *  deferred tasks queued on them.   Registers itself with both on construction.
 */
class TransactionScope {
    private ConnectionLease lease;
    private UnitOfWork unitOfWork;
    private boolean closed;
    private ObjectQueue commitListeners;
    private ObjectQueue commitTasks;
    private Stack rollbackTasks;
    private ObjectQueue cleanupTasks;

    TransactionScope(ConnectionLease lease, UnitOfWork unitOfWork) {
        this.lease = lease;
        this.unitOfWork = unitOfWork;
        lease.addUser(this);
        unitOfWork.addComponent(this);
    }

    UnitOfWork getUnitOfWork() {
        return unitOfWork;
    }

    /**
     *  Queues a listener.

     *  @param listener     the listener to queue
     */
    void addListener(ThrowingRunnable listener) {
        if (commitListeners == null) commitListeners = new ObjectQueue();
        commitListeners.enqueue(listener);
    }

    /**
     *  Queues a commit task, first in, first out.
     *
     *  @param runnable     the runnable code block
     *  @param useOwnThread flag stored with the task
     */
    void addCommitTask(Runnable runnable, boolean useOwnThread) {
        if (commitTasks == null) commitTasks = new ObjectQueue();
        DeferredTask task = new DeferredTask(runnable, useOwnThread);
        commitTasks.enqueue(task);
    }

    /**
     *  Pushes a rollback task, last in, first out.
     *
     *  @param runnable     the runnable code block
     *  @param useOwnThread flag stored with the task
     */
    void addRollbackTask(Runnable runnable, boolean useOwnThread) {
        if (rollbackTasks == null) rollbackTasks = new Stack();
        DeferredTask task = new DeferredTask(runnable, useOwnThread);
        rollbackTasks.push(task);
    }

    /**
     *  Queues a cleanup task, first in, first out.
     *
     *  @param runnable     the runnable code block
     *  @param useOwnThread flag stored with the task
     */
    void addCleanupTask(Runnable runnable, boolean useOwnThread) {
        if (cleanupTasks == null) cleanupTasks = new ObjectQueue();
        DeferredTask task = new DeferredTask(runnable, useOwnThread);
        cleanupTasks.enqueue(task);
    }
    /**
     *  Gets the listener, next inline for processing, or returns <code>null</code>.
     */
    ThrowingRunnable getListener() {
        return commitListeners == null ? null : (ThrowingRunnable) commitListeners.dequeue();
    }

    DeferredTask nextCommitTask() {
        return commitTasks == null ? null : (DeferredTask) commitTasks.dequeue();
    }

    DeferredTask popRollbackTask() {
        if(rollbackTasks==null)return null;
        return rollbackTasks.isEmpty() ? null : (DeferredTask) rollbackTasks.pop();
    }

    DeferredTask nextCleanupTask() {
        return cleanupTasks == null ? null : (DeferredTask) cleanupTasks.dequeue();
    }





    ConnectionLease getLease() {
        return lease;
    }


    void close(boolean commit) throws Exception {
        if (!closed) {
            unitOfWork.removeComponent(this);
                  // replace the underlying connection with a fresh one from the pool
            if (commit) ((CachingConnection) lease.getConnection()).reconnect();
            lease.removeUser(this);
            lease = null;
            unitOfWork = null;
            if (commitListeners != null) commitListeners.clear();
            if (commitTasks != null) commitTasks.clear();
            if (cleanupTasks != null) cleanupTasks.clear();
            if (rollbackTasks != null) rollbackTasks.clear();
            closed = true;
        }
    }
}
