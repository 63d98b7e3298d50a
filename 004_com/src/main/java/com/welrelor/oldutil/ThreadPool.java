/*
 * A pool of worker threads in one thread group that take jobs from a shared queue. execute queues
 * a Runnable, and a worker runs each Runnable it takes. awaitOne instead queues a red semaphore;
 * the worker that takes it runs its onFinish, turns the semaphore green and ends. pending counts
 * workers started minus stop requests made, and awaitAll keeps making stop requests until it
 * reaches 0.
 */
package com.welrelor.oldutil;

import com.welrelor.util.Semaphor;

public class ThreadPool {

    private BlockingObjectQueue tasks;
    int pending;
    boolean daemon;
    ThreadGroup group;
    /**
     * Numbers worker names: a pool named jobs gets threads jobs-0, jobs-1 and so on.
     */
    int nameCounter;

    public ThreadPool(int n, String groupName) {
        this(n, groupName, null, null);
    }

    public ThreadPool(int n, String groupName, Runnable task, Runnable onFinish) {
        this(n, groupName, false, task, onFinish);
    }

    public ThreadPool(int n, String groupName, boolean daemon,
                      Runnable task, Runnable onFinish) {
        boolean oneIteration = TNode.singleIteration;
        tasks = new BlockingObjectQueue();
        group = new ThreadGroup(groupName);
        group.setDaemon(daemon);
        this.daemon = daemon;
        // An n of 0 or less starts no workers; with singleIteration set, only one is started.
        for (int i = 0; i < n; i++) {
            startWorker(task, onFinish);
            if (oneIteration) {
                break;
            }
        }
    }

    public void startWorker(Runnable task, Runnable onFinish) {
        new Worker(this, group, group.getName() + '-' + Integer.toString(nameCounter++),
                   task, onFinish).start();
        pending++;
    }

    public void addWorker() {
        startWorker(null, null);
    }

    public void joinOne() {
        awaitOne(0);
    }

    public boolean awaitOne(long msec) {
        Semaphor s = new Semaphor();
        s.setRed();
        tasks.put(s);
        // pending drops whether or not the semaphore turned green in time, so a timed-out request
        // is still counted as one worker stopped.
        boolean acquired = s.waitGreen(msec);
        pending--;
        return acquired;
    }

    public void joinAll() {
        awaitAll(0);
    }

    public boolean awaitAll(long msec) {
        boolean oneIteration = TNode.singleIteration;
        boolean allAcquired = true;
        while (pending > 0) {
            // The result is false if any single wait did not see its semaphore turn green.
            allAcquired &= awaitOne(msec);
            if (oneIteration)
                break;
        }
        return allAcquired;
    }

    public void execute(Runnable task) {
        tasks.put(task);
    }

    protected static class Worker extends Thread {

        private final ThreadPool pool;
        Runnable task;
        Runnable onFinish;

        protected Worker(ThreadPool pool, ThreadGroup group, String name,
                         Runnable task, Runnable onFinish) {
            super(group, name);
            this.pool = pool;
            this.task = task;
            this.onFinish = onFinish;
            setDaemon(pool.daemon);
        }

        public void run() {
            boolean oneIteration = TNode.singleIteration;
            // The start task runs once on this thread before the worker takes anything from the
            // queue.
            if (task != null) {
                task.run();
                task = null;
            }
            while (true) {
                Object object;
                try {
                    object = pool.tasks.take();
                }
                catch (InterruptedException e) {
                    // An interrupt while waiting ends the worker without running onFinish or
                    // lowering pending.
                    return;
                }
                if (object instanceof Runnable) {
                    ((Runnable)object).run();
                    if (!oneIteration) {
                        continue;
                    }
                }
                // a semaphore in the queue tells this worker to stop
                if (object instanceof Semaphor) {
                    if (onFinish != null) {
                        onFinish.run();
                        onFinish = null;
                    }
                    ((Semaphor)object).setGreen();
                    return;
                }
            }
        }
    }

    /** Runs <code>task</code> on a worker: execute under the name that 003_com's callers use. */
    public void submit(Runnable task) {
        execute(task);
    }
}
