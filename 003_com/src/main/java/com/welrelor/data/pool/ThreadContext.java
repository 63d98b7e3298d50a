/*
 * Holds one thread's transaction state: the session and unit it joins, plus lazily created queues
 * for callbacks, post-commit tasks and finalizers, and an undo stack. The constructor registers
 * the context with both session and unit. close reverses both registrations once, clears every
 * queue and marks the context closed.
 */
package com.welrelor.data.pool;

import com.welrelor.oldutil.ObjectQueue;
import com.welrelor.util.Callback;

import java.util.Stack;

class ThreadContext {
    private Session2 session;
    private UnitOfWork unit;
    private boolean closed;
    private ObjectQueue callbacks;
    private ObjectQueue postCommit;
    private Stack undoStack;
    private ObjectQueue finalizers;

    /**
     * Registering with the session keeps it out of the pool while this context is open.
     * Registering with the unit keeps the unit's entities attached.
     */
    ThreadContext(Session2 session, UnitOfWork unit) {
        this.session = session;
        this.unit = unit;
        session.addContext(this);
        unit.registerContext(this);
    }

    UnitOfWork getUnit() {
        return unit;
    }

    void addCallback(Callback task) {
        if (callbacks == null) {
            callbacks = new ObjectQueue();
        }

        callbacks.enqueue(task);
    }

    /**
     * The enlist flag becomes the PendingTask's async flag; when true, ConnectionManager runs the
     * task on a new thread.
     */
    void addPostCommit(Runnable task, boolean enlist) {
        if (postCommit == null) {
            postCommit = new ObjectQueue();
        }

        PendingTask pending = new PendingTask(task, enlist);
        postCommit.enqueue(pending);
    }

    /**
     * Undo tasks are stored last-in-first-out, so popUndo returns the most recently pushed one
     * first.
     */
    void pushUndo(Runnable task, boolean enlist) {
        if (undoStack == null) {
            undoStack = new Stack();
        }

        PendingTask pending = new PendingTask(task, enlist);
        undoStack.push(pending);
    }

    void addFinalizer(Runnable task, boolean enlist) {
        if (finalizers == null) {
            finalizers = new ObjectQueue();
        }

        PendingTask pending = new PendingTask(task, enlist);
        finalizers.enqueue(pending);
    }

    /**
     * Returns null while nothing has been queued, because the queue is only created by
     * addCallback.
     */
    Callback nextCallback() {
        if (callbacks == null) {
            return null;
        }

        return (Callback)callbacks.dequeue();
    }

    PendingTask nextPostCommit() {
        if (postCommit == null) {
            return null;
        }

        return (PendingTask)postCommit.dequeue();
    }

    /**
     * Returns null both before the first push and once the stack is drained, which ends the
     * rollback loop.
     */
    PendingTask popUndo() {
        if (undoStack == null) {
            return null;
        }

        if (undoStack.isEmpty()) {
            return null;
        }

        return (PendingTask)undoStack.pop();
    }

    PendingTask nextFinalizer() {
        if (finalizers == null) {
            return null;
        }

        return (PendingTask)finalizers.dequeue();
    }

    Session2 getSession() {
        return session;
    }

    /**
     * The closed flag makes repeat calls do nothing. Unregistering may detach all of the unit's
     * entities if this was its last context. When closeConnection is true the connection is
     * reconnected before the session is released. Afterwards getSession and getUnit return null.
     */
    void close(boolean closeConnection) throws Exception {
        if (!closed) {
            this.unit.unregisterContext(this);

            if (closeConnection) {
                ((TracingConnection)session.getConnection()).reconnect();
            }

            session.removeContext(this);
            session = null;
            this.unit = null;

            if (callbacks != null) {
                callbacks.clear();
            }

            if (postCommit != null) {
                postCommit.clear();
            }

            if (finalizers != null) {
                finalizers.clear();
            }

            if (undoStack != null) {
                undoStack.clear();
            }

            closed = true;
        }
    }
}
