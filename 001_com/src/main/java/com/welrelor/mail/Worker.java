package com.welrelor.mail;

import app.common.WaitQueue;

import com.welrelor.util.LeveledLogger;

public abstract class Worker extends Thread {
	private int slot;
	private WaitQueue queue;
	private WorkerPool pool;
	private boolean active = false;
	private LeveledLogger log;

	/** Thread method to process this worker item */
	public abstract void process(ConnectionSource w) throws Throwable;

	void setSlot(int slot) {
		this.slot = slot;
	}

	int getSlot() {
		return slot;
	}

	public boolean isActive() {
		return active;
	}

	public void run() {
		// Keep serving after an unexpected error; leave only when the pool retires or kills this worker
		for (;;) {
			try {
				for (;;) {
					Object item;
					try {
						log.log(logCategory(), "Waiting... "
								+ Thread.currentThread().getName());
						item = queue.take();
						log
								.log(logCategory(), "Got... "
										+ Thread.currentThread().getName() + " - "
										+ item.getClass().getName());
					} catch (InterruptedException x) {
						// The pool frees this slot and decrements its count before the thread
						// ends.
						pool.workerInterrupted();
						return;
					}

					// Anything other than a work item is the pool's signal to stop
					if (!(item instanceof ConnectionSource)) {
						// Frees this worker's slot and count before exiting.
						pool.workerStopped();
						return;
					}
					ConnectionSource work = (ConnectionSource) item;
					active = true;
					try {
						process(work);
					} catch (Exception e) {
						log.log(0, e);
					}
					log.log(logCategory(), "Completed: "
							+ Thread.currentThread().getName());
					// When true, the pool has already freed the slot and count, so return
					// directly.
					boolean retire = pool.tryRetire(work);
					// Drop references so the finished item can be collected while this thread
					// waits.
					item = null;
					work = null;
					active = false;
					if (retire)
						return;
				}
			} catch (Throwable t) {
				log.log(0, t);
			}
		}
	}

	/**
	 * Provide your own log category
	 */
	public abstract int logCategory();

	public Worker(WorkerPool pool) {
		// Joins the pool's thread group; the slot 0 name is replaced when the pool starts it.
		super(pool.getThreadGroup(), pool.threadName(0));
		log = LeveledLogger.getInstance();
		this.pool = pool;
		queue = pool.getQueue();
	}
}
