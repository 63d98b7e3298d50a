/*
 * Binds one transaction to a connection slot and a unit of work, registering with both on
 * construction and leaving both on close. It holds four lazily created task queues: commit,
 * post-commit and flush tasks come out in the order added, rollback tasks in reverse.
 */
package com.welrelor.persistency.cache;

import app.common.VectorQueue;
import com.welrelor.util.ThrowingRunnable;

import java.util.Stack;

class TransactionContext {

	private VectorQueue commitTasks;
	private Stack rollbackTasks;
	private VectorQueue postCommitTasks;
	private VectorQueue flushTasks;
	/**
	 * Makes close run once; afterwards getConnectionSlot and getContext return null.
	 */
	private boolean closed;

	void close() {
		if (!closed) {
			// Leaving the unit of work first means that, if this was its last context, closeAll
			// runs before the slot can return to the pool.
			context.removeTransaction(this);
			connectionSlot.release(this);
			connectionSlot = null;
			context = null;
			if (flushTasks != null) flushTasks.clear();
			if (postCommitTasks != null) postCommitTasks.clear();
			if (commitTasks != null) commitTasks.clear();
			if (rollbackTasks != null) rollbackTasks.clear();
			closed = true;
		}
	}

	ConnectionSlot getConnectionSlot() {
		return connectionSlot;
	}

	PendingTask nextCommitTask() {
		// Null also when no commit task was ever added, since the queue is created on the first
		// add.
		if (commitTasks == null) return null;
		return (PendingTask) commitTasks.poll();
	}

	PendingTask nextRollbackTask() {
		if (rollbackTasks == null) return(null);
		if (rollbackTasks.isEmpty()) return(null);
		// E.g. tasks added as A then B come out B then A.
		return((PendingTask) rollbackTasks.pop());
	}

	PendingTask nextPostCommitTask() {
		if (postCommitTasks == null) return null;
		return (PendingTask) postCommitTasks.poll();
	}

	ThrowingRunnable nextFlushTask() {
		if (flushTasks == null) return null;
		return (ThrowingRunnable) flushTasks.poll();
	}

	void addCommitTask(Runnable task, boolean async) {
		if (commitTasks == null) commitTasks = new VectorQueue();
		PendingTask taskObject = new PendingTask(task, async);
		commitTasks.offer(taskObject);
	}

	void addRollbackTask(Runnable task, boolean async) {
		if (rollbackTasks == null) rollbackTasks = new Stack();
		PendingTask
			taskObject = new PendingTask(task, async);
			rollbackTasks.push(taskObject);
	}

	void addPostCommitTask(Runnable task, boolean async) {
		if (postCommitTasks == null) postCommitTasks = new VectorQueue();
		PendingTask taskObject = new PendingTask(task, async);
		postCommitTasks.offer(taskObject);
	}

	void addFlushTask(ThrowingRunnable task) {
		if (flushTasks == null) flushTasks = new VectorQueue();
		flushTasks.offer(task);
	}

	UnitOfWork getContext() {
		return this.context;
	}

	private UnitOfWork context;
	private ConnectionSlot connectionSlot;

	TransactionContext(ConnectionSlot connectionSlot, UnitOfWork unitOfWork) {
		this.connectionSlot = connectionSlot;
		this.context = unitOfWork;
		connectionSlot.acquire(this);
		unitOfWork.addTransaction(this);
	}

}
