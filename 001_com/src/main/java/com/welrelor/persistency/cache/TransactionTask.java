/*
 * Runs a task for the context set on it, then always rolls back what the task left uncommitted on
 * the slot's connection, closes the context and drops the current thread's entry from the
 * manager's map.
 */
package com.welrelor.persistency.cache;

import com.welrelor.util.LeveledLogger;

import java.sql.Connection;

/**
 * Runnable that runs a task inside a transaction context and cleans up after
 * it's done
 */
class TransactionTask implements Runnable {

	private TransactionContext transaction;
	private Runnable task;
	private final TransactionManager manager;

	public void run() {
		try {
			task.run();
		} finally {
		try {
			// The slot is null when the task already ended its context, e.g. through a commit that
			// closed it; close below is then a no-op.
			ConnectionSlot slot = transaction.getConnectionSlot();
			if (slot != null) {
				Connection conn = slot.getConnection();
				if (conn != null) conn.rollback();
			}
		} catch (Throwable t) {
			LeveledLogger.getInstance().log(0, t);
		}
		transaction.close();
		TransactionManager.transactionsOf(manager).remove(Thread.currentThread());
		}
	}

	void setTransaction(TransactionContext transaction) {
		this.transaction = transaction;
	}

	TransactionTask(
		TransactionManager manager,
		Runnable runnable,
		TransactionContext transaction) {
		this(manager, runnable);
		setTransaction(transaction);
	}

	TransactionTask(TransactionManager manager, Runnable task) {
		this.manager = manager;
		this.task = task;
	}

}
