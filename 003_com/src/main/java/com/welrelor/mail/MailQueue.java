package com.welrelor.mail;

import com.welrelor.oldutil.SyncQueue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An event queue served by a pool of {@link ConsumerThread consumer threads}.
 * <p/>
 * Events put on the queue with {@link #enqueue(Event2)} are taken by the consumers, which
 * {@link #createWorker() the subclass creates}; a new consumer is started while all are busy
 * and fewer than the maximum run. An object that is no <code>Event2</code> stops the consumer
 * that takes it ({@link #shutdown()}).
 */
public abstract class MailQueue {

    private final SyncQueue queue = new SyncQueue();

    private final List consumers = new ArrayList();

    private final ThreadGroup consumerGroup;

    private final String name;

    private final int maxConsumers;

    private boolean stopped;

    private int started;

    /**
     * @param maxConsumers the most consumer threads that run at the same time.
     * @param name the name of the queue, which names its threads.
     */
    public MailQueue(int maxConsumers, String name) {
        this.maxConsumers = Math.max(1, maxConsumers);
        this.name = name;
        this.consumerGroup = new ThreadGroup(name);
    }

    /** Creates a consumer thread of this queue. */
    public abstract ConsumerThread createWorker();

    public ThreadGroup getConsumerGroup() {
        return consumerGroup;
    }

    public String getConsumerName(int index) {
        return name + "-" + (started + index);
    }

    public SyncQueue getQueue() {
        return queue;
    }

    /** Puts an event on the queue, starting a consumer when all running ones are busy. */
    public void enqueue(Event2 event) {
        queue.put(event);
        synchronized (consumers) {
            if (stopped)
                return;
            int idle = 0;
            for (Iterator i = consumers.iterator(); i.hasNext();)
                if (!((ConsumerThread) i.next()).isBusy())
                    idle++;
            if (idle < queue.size() && consumers.size() < maxConsumers) {
                ConsumerThread consumer = createWorker();
                started++;
                consumer.setDaemon(true);
                consumers.add(consumer);
                consumer.start();
            }
        }
    }

    /** Called by a consumer after each event; true tells it to stop. */
    public boolean eventProcessed(Event2 event) {
        synchronized (consumers) {
            if (stopped) {
                consumers.remove(Thread.currentThread());
                return true;
            }
            return false;
        }
    }

    /** Called by a consumer that took a stop marker. */
    public void consumerStopped() {
        synchronized (consumers) {
            consumers.remove(Thread.currentThread());
            consumers.notifyAll();
        }
    }

    /** Called by a consumer that was interrupted while waiting. */
    public void consumerInterrupted() {
        consumerStopped();
    }

    public int queuedCount() {
        return queue.size();
    }

    public int pendingCount() {
        return queue.size();
    }

    public int getQueueSize() {
        return queue.size();
    }

    /** True when all consumers run and are busy and events still wait. */
    public boolean isFull() {
        synchronized (consumers) {
            if (consumers.size() < maxConsumers)
                return false;
            for (Iterator i = consumers.iterator(); i.hasNext();)
                if (!((ConsumerThread) i.next()).isBusy())
                    return false;
            return queue.size() > 0;
        }
    }

    /** Drops the events that wait and interrupts the consumers. */
    public void closeConnections() {
        queue.clear();
        synchronized (consumers) {
            for (Iterator i = consumers.iterator(); i.hasNext();)
                ((Thread) i.next()).interrupt();
        }
    }

    /** Waits until the events that wait have been taken. */
    public void flush() {
        try {
            while (queue.size() > 0) {
                synchronized (consumers) {
                    if (consumers.isEmpty())
                        return;
                }
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Stops all consumers once they have finished their events. */
    public void shutdown() {
        synchronized (consumers) {
            stopped = true;
            for (int i = 0; i < consumers.size(); i++)
                queue.put(this);
        }
    }
}
