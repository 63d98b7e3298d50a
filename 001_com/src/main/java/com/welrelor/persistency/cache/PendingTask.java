/*
 * Holds a task to run later with a flag saying whether TransactionManager should start it on its
 * own thread.
 */
package com.welrelor.persistency.cache;

class PendingTask {

	private boolean async;
	private Runnable runnable;

	public Runnable getRunnable() {
		return this.runnable;
	}
	
	public boolean isAsync() {
		return async;
	}

	PendingTask(Runnable runnable, boolean async) {
		this.runnable = runnable;
		this.async = async;
	}

}
