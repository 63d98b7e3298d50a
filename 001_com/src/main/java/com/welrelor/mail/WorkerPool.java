/*
 * Runs queued connection work on a bounded, growing and shrinking set of daemon Worker threads
 * that all take from one shared WaitQueue. Submitting starts a minimum set of workers when none
 * run, then adds a worker per item while the queue already holds a backlog, up to maxWorkers.
 * After each item, a worker retires if the queue is empty and more than spawnThreshold workers
 * remain. Putting the pool object itself on the queue is the stop signal, because a worker ends on
 * any item that is not a ConnectionSource. Shutdown sets stopping and then waits on the idle
 * semaphore, which the last worker to exit turns green.
 */
package com.welrelor.mail;

import app.common.WaitQueue;

import com.welrelor.util.LeveledLogger;
import com.welrelor.util.Semaphor;

import java.util.Iterator;

public abstract class WorkerPool {
	/**
	 * One flag per thread slot; a set flag means a live worker owns that slot and its thread-name
	 * suffix.
	 */
	private boolean slotsInUse[];
	private String poolName;
	/**
	 * Set green by the last worker to exit while stopping; shutdownWithin waits on it.
	 */
	private Semaphor idle = new Semaphor();
	private MessageListener listener;
	private LeveledLogger log;
	private int maxWorkers;
	private int workerCount;
	private boolean stopping;
	private ThreadGroup group;
	private WaitQueue queue;
	/**
	 * Worker count that submit starts from zero and that idle workers never retire below.
	 */
	private int spawnThreshold;

	public WorkerPool(int maxWorkers, String poolName) {
		this.maxWorkers = maxWorkers;
		slotsInUse = new boolean[this.maxWorkers];
		this.poolName = poolName;
		// Tenth of maxWorkers, raised to at least 5 but never above maxWorkers: 100 gives 10, 20
		// gives 2 then 5, and 3 gives 3.
		spawnThreshold = this.maxWorkers / 10;
		if (spawnThreshold < 5) {
			spawnThreshold = 5;
			if (spawnThreshold > this.maxWorkers)
				spawnThreshold = this.maxWorkers;
		}
		queue = new WaitQueue();
		group = new ThreadGroup(getPoolName() + '-' + getClass().getName());
		group.setDaemon(true);
		log = LeveledLogger.getInstance();
	}

	private void dispatch(ConnectionSource work) {
		// A new worker is started only when items are already waiting, so with 5 idle workers and
		// an empty queue no thread is added; the item is queued either way.
		if (!isQueueEmpty() && workerCount < maxWorkers) {
			startWorker();
		}
		queue.put(work);
	}

	/** Submit a new work item to the queue */
	public void submit(ConnectionSource work) {
		startMinimumWorkers();
		dispatch(work);
	}

	/** Submit all work items of the iterator to the queue */
	public void submitAll(Iterator c) {
		startMinimumWorkers();
		while (c.hasNext())
			dispatch((ConnectionSource) c.next());
	}

	/** Kill one thread instantly. */
	public void stopOneWorker() {
		if (workerCount > 0) {
			// The pool is not a ConnectionSource, so the first worker to take it exits through
			// workerStopped.
			queue.put(this);
		}
	}

	/** Kill all */
	public void stopAllWorkers() {
		log.log(2, "Destroying from " + getClass().getName()
				+ " nt=" + workerCount);
		// One stop token per counted worker, so each worker running at this moment sees one.
		for (int t = 0; t < workerCount; t++) {
			queue.put(this);
		}
	}

	/** Shutdown the entire pool graceful with timeout */
	public void shutdownWithin(long millis) {
		stopping = true;
		if (workerCount > 0) {
			stopAllWorkers();
			// Returns once the last worker sets idle green, or when millis run out while workers
			// are still busy.
			idle.waitGreen(millis);
		}
	}

	/** Shutdown the entire pool graceful timeout = 2000 ms */
	public void shutdown() {
		shutdownWithin(2000);
	}

	private synchronized void startWorker() {
		if (workerCount >= maxWorkers)
			return;
		// A null from createWorker starts nothing and leaves the count unchanged.
		final Worker t = createWorker();
		if (t != null) {
			final int slot = findFreeSlot();
			slotsInUse[slot] = true;
			t.setName(threadName(slot));
			t.setDaemon(true);
			t.setSlot(slot);
			t.start();
			incrementWorkerCount();
		}

	}

	/** @return slot # for thread naming */
	private int findFreeSlot() {
		for (int t = 0; t < slotsInUse.length; t++) {
			if (!slotsInUse[t])
				return t;
		}
		return -1;
	}

	public abstract Worker createWorker();

	/**
	 * @return name of new thread
	 */
	String threadName(int slot) {
		return getThreadGroup().getName() + '-' + slot;
	}

	/**
	 * Called on the worker's own thread, so the cast gives the exiting Worker and its slot.
	 */
	public synchronized void workerInterrupted() {
		final int n = decrementWorkerCount();
		final Worker t = (Worker) Thread.currentThread();
		slotsInUse[t.getSlot()] = false;
		// While stopping, the last worker to leave releases shutdownWithin and drops leftover
		// tokens; otherwise two more stop tokens keep the signal moving to the workers still
		// alive.
		if (stopping == true) {
			if (n <= 0) {
				idle.setGreen();
				queue.clear();
			} else {
				queue.put(this);
				queue.put(this);
			}
		}
	}

	public synchronized void workerStopped() {
		final Worker t = (Worker) Thread.currentThread();
		slotsInUse[t.getSlot()] = false;
		log.log(2, "Removed: " + Thread.currentThread().getName()
				+ " nt=" + workerCount);
		int n = decrementWorkerCount();
		if (stopping == true) {
			if (n <= 0) {
				idle.setGreen();
				queue.clear();
			} else {
				queue.put(this);
				queue.put(this);
			}
		}
	}

	public synchronized boolean tryRetire(ConnectionSource work) {
		if (listener != null)
			listener.workProcessed(work);
		// canRetire already lowers workerCount, so only the slot is freed here and the worker
		// simply returns.
		boolean retire = canRetire();
		if (retire) {
			Worker t = (Worker) Thread.currentThread();
			slotsInUse[t.getSlot()] = false;
		}
		return retire;
	}

	public WaitQueue getQueue() {
		return queue;
	}

	public ThreadGroup getThreadGroup() {
		return group;
	}

	public void setListener(MessageListener ma) {
		listener = ma;
	}

	/**
	 * Start a minimum pool of workers if none are running.
	 */
	private void startMinimumWorkers() {
		if (workerCount > 0)
			return;
		// Checked again under the lock so two first submits cannot both start a minimum set.
		synchronized (this) {
			if (workerCount > 0)
				return;
			for (int t = 0; t < spawnThreshold; t++)
				startWorker();
		}
	}

	public boolean isQueueEmpty() {
		return queue.size() == 0;
	}

	public String getPoolName() {
		return poolName;
	}

	private synchronized boolean canRetire() {
		// Retires only with no backlog and more workers than spawnThreshold: with a threshold of
		// 5, a sixth idle worker leaves and the count drops to 5.
		if (isQueueEmpty()) {
			if (workerCount > spawnThreshold) {
				workerCount--;
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	private synchronized int decrementWorkerCount() {
		--workerCount;
		return workerCount;
	}

	private synchronized void incrementWorkerCount() {
		++workerCount;
	}
}
