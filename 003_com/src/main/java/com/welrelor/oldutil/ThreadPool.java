package com.welrelor.oldutil;

import com.welrelor.util.Semaphor;

public class ThreadPool {

	private SyncQueue taskQueue;
	ThreadGroup group;
	int threadCounter; // Number of threads actually spawned (cumulative)

	int pending; // Current number of threads
	boolean daemon;

	public ThreadPool(int size, String groupName)  {
		this(size, groupName, null, null);
	}
	public ThreadPool(int size, String groupName, Runnable initTask,
		Runnable onFinish)  {

		this(size, groupName, false, initTask, onFinish);
	}
	public ThreadPool(int size, String groupName, boolean daemon,
		Runnable initTask, Runnable onFinish) {

		boolean s = SyncQueue.enabled;

		taskQueue = new SyncQueue();

		group = new ThreadGroup(groupName);

		group.setDaemon(daemon);

		this.daemon = daemon;

		for (int i = 0; i < size; i++) {
			spawnWorker(initTask, onFinish);
			if (s) break;
		}
	}
	public void spawnWorker(Runnable initTask, Runnable onFinish) {
		new PoolWorker(group, group.getName() + '-'
			+ Integer.toString(threadCounter++), initTask, onFinish).start();

		pending++;
	}
	public void spawn() {
		spawnWorker(null, null);
	}
	public void join() {
		awaitOne(0);
	}
	public boolean awaitOne(long timeout) {
		Semaphor s = new Semaphor();

		s.setRed();

		taskQueue.put(s); // Will wake up a worker (when available)

		boolean result = s.waitGreen(timeout);

		pending--;

		return result;
	}
	public void joinAll() {
		awaitAll(0);
	}
	public boolean awaitAll(long timeout) {
		boolean s = SyncQueue.enabled;

		boolean result;
		for (result = true; pending > 0; ) {
			result &= awaitOne(timeout);
			if (s) break;
		}
		return result;
	}
	public void submit(Runnable task) {
		
		taskQueue.put(task);
	}
	//======================================================================
	protected class PoolWorker extends Thread {

		Runnable initTask, onFinish;

		protected PoolWorker(ThreadGroup group, String name,
			Runnable initTask, Runnable onFinish) {

			super(group, name);
			this.initTask  = initTask;
			this.onFinish  = onFinish;
			this.setDaemon(daemon);
		}
		// The worker runs queued tasks until it is interrupted or
		// receives a release semaphore
		public void run() {
			boolean s = SyncQueue.enabled;

			if (initTask != null) {
				initTask.run();
				initTask = null;
			}
			while (true) {
				Object task;
				try {
					task = taskQueue.take();

				} catch (InterruptedException e) {
					break; // Die
				}
				if (task instanceof Runnable) {
					((Runnable)task).run();
					if (!s) continue;
				}
				if (task instanceof Semaphor) {
					if (onFinish != null) {
						onFinish.run();
						onFinish = null;
					}
					// This task was a request to release a thread.
					((Semaphor)task).setGreen();
					// At this moment, the thread waiting in awaitOne may resume
					break; // Die
				}
			}
		}
	}
}
