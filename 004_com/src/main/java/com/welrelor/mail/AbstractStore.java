package com.welrelor.mail;

import com.welrelor.oldutil.BlockingObjectQueue;
import com.welrelor.util.AbstractLogger;

/**
 * A pool of worker threads that take the items added to its queue and process them (the
 * older version's WorkerPool). Workers are started as items arrive, up to the pool's size; a
 * worker whose queue runs empty retires while more than a few remain. The pool itself, put on
 * the queue, tells one worker to stop.
 */
public abstract class AbstractStore {

    private final int maxWorkers;
    private final boolean[] slotsInUse;
    private final int spawnThreshold;
    private final BlockingObjectQueue queue = new BlockingObjectQueue();
    private final ThreadGroup group;
    private int workerCount;
    private boolean stopping;

    public AbstractStore(int maxWorkers, String name) {
        this.maxWorkers = maxWorkers;
        slotsInUse = new boolean[maxWorkers];
        // a tenth of the size, but at least 5 and never above the size
        int threshold = maxWorkers / 10;
        if (threshold < 5) {
            threshold = Math.min(5, maxWorkers);
        }
        spawnThreshold = threshold;
        group = new ThreadGroup(name + '-' + getClass().getName());
        group.setDaemon(true);
    }

    /** A new worker for this pool. */
    public abstract MailWorker createTask();

    /** Queues an item, starting workers when none run or when items are already waiting. */
    public void add(Object item) {
        synchronized (this) {
            if (workerCount == 0) {
                for (int i = 0; i < spawnThreshold; i++) {
                    startWorker();
                }
            } else if (queue.size() > 0 && workerCount < maxWorkers) {
                startWorker();
            }
        }
        queue.put(item);
    }

    public void addConnection(Object item) {
        add(item);
    }

    private void startWorker() {
        int slot = freeSlot();
        if (slot == -1) {
            return;
        }
        MailWorker worker = createTask();
        if (worker == null) {
            return;
        }
        slotsInUse[slot] = true;
        worker.setName(getWorkerName(slot));
        worker.setDaemon(true);
        worker.setLevel(slot);
        workerCount++;
        worker.start();
    }

    private int freeSlot() {
        for (int i = 0; i < slotsInUse.length; i++) {
            if (!slotsInUse[i]) {
                return i;
            }
        }
        return -1;
    }

    /** Items waiting for a worker. */
    public int countPending() {
        return queue.size();
    }

    public int queueSize() {
        return queue.size();
    }

    public BlockingObjectQueue getConnections() {
        return queue;
    }

    public BlockingObjectQueue getQueue() {
        return queue;
    }

    /** True when as many items wait as the pool has workers. */
    public boolean isFull() {
        return queue.size() >= maxWorkers;
    }

    public ThreadGroup getWorkerGroup() {
        return group;
    }

    public String getWorkerName(int slot) {
        return group.getName() + '-' + slot;
    }

    /**
     * Called by a worker after each item: true when the worker is to retire, because the queue is
     * empty and more than the minimum of workers remain.
     */
    public synchronized boolean itemProcessed(Connection2 item) {
        if (queue.size() == 0 && workerCount > spawnThreshold) {
            retire();
            return true;
        }
        return false;
    }

    /** Called by a worker that took the stop token or was interrupted. */
    public synchronized void workerStopped() {
        retire();
        if (stopping) {
            if (workerCount > 0) {
                queue.put(this);
            } else {
                queue.clear();
                notifyAll();
            }
        }
    }

    public void workerInterrupted() {
        workerStopped();
    }

    private void retire() {
        Thread current = Thread.currentThread();
        if (current instanceof MailWorker) {
            slotsInUse[((MailWorker) current).getLevel()] = false;
        }
        workerCount--;
    }

    /** Stops the workers, waiting up to two seconds for them to finish their items. */
    public void shutdown() {
        synchronized (this) {
            stopping = true;
            if (workerCount == 0) {
                return;
            }
            queue.put(this);
            try {
                long end = System.currentTimeMillis() + 2000;
                while (workerCount > 0 && System.currentTimeMillis() < end) {
                    wait(end - System.currentTimeMillis());
                }
            } catch (InterruptedException e) {
                AbstractLogger.getInstance().logException(0, e);
            }
        }
    }

    public void closeAll() {
        shutdown();
    }
}
