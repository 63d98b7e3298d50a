package com.welrelor.mail;

import com.welrelor.oldutil.SyncQueue;
import com.welrelor.util.AbstractLogger;

/**
 * This class represents the event processing thread.
 * <p/>
 * The consumer thread listens on the event queue of its {@link MailQueue MailQueue}, waiting for events to appear
 * there. When an event appears, it calls the {@link #process(Event2) process} method to perform the basic operation.
 * <p/>
 * When several consumer threads are run at the same time, the order of event processing will not necessarily be
 * the same as the order of event arrival.
 */

public abstract class ConsumerThread extends Thread {
    // reference to parent:
    private MailQueue owner;
    // reference to the event queue:
    private SyncQueue queue;

    // true: consumer thread is currently processing an event:
    private boolean busy = false;

    private AbstractLogger log = AbstractLogger.getInstance();
    private static String messages[] = {
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))
    };

    // priority within the owning queue
    private int priority;

    /**
     * Constructor.
     *
     * @param aOwner reference to parent.
     */
    public ConsumerThread(MailQueue aOwner) {
        super(aOwner.getConsumerGroup(), aOwner.getConsumerName(0));
        owner = aOwner;

        queue = owner.getQueue();
    }

    /**
     * Starting point for thread execution.
     * <p/>
     * Runs in a loop, waiting for events arriving on the queue, and processing them one by one.
     * Processing is done by calling the {@link #process(Event2)} method.
     * The thread terminates when it is interrupted while waiting (see {@link MailQueue#consumerInterrupted()}),
     * when an object is received that is no instanceof <code>Event2</code> (see {@link MailQueue#consumerStopped()}),
     * or when the owner reports after an event that this consumer should stop.
     * <p/>
     * Exceptions thrown while processing an event are logged and do not end the thread.
     */
    public void run() {
        while (true) {
            try {
                Object event;

                try {
                    log.logMessageAt(getTaskType(), messages[0] +
                            Thread.currentThread().getName());
                    event = queue.take();
                    log.logMessageAt(getTaskType(), messages[2] +
                            Thread.currentThread().getName() +
                            messages[1] + event.getClass().getName());
                } catch (InterruptedException ex) {
                    owner.consumerInterrupted();
                    break;
                }

                if (event instanceof Event2) {
                    Event2 e2 = (Event2) event;
                    busy = true;
                    try {
                        process(e2);
                    } catch (Throwable ee) {
                        log.logErrorAt(0, ee);
                    }
                    log.logMessageAt(getTaskType(), messages[3] +
                            Thread.currentThread().getName());
                    // The owner decides whether this consumer should stop.
                    boolean stop = owner.eventProcessed(e2);
                    busy = false;
                    if (stop) break;
                } else {
                    owner.consumerStopped();
                    break;
                }
            } catch (Throwable ex) {
                log.logErrorAt(0, ex);
            }
        }
    }

    /**
     * Returns true if the consumer thread is currently processing an event.
     *
     * @return true if consumer is busy.
     */
    public boolean isBusy() {
        return busy;
    }

    /**
     * Returns the consumer's priority within the {@link MailQueue MailQueue} class.
     * <p/>
     * This is not the Java thread priority (see {@link java.lang.Thread Thread priority}).
     */
    int getTaskPriority() {
        return priority;
    }

    /**
     * Sets the consumer's priority.
     *
     * @param aPriority
     */
    void setTaskPriority(int aPriority) {
        priority = aPriority;
    }

    /**
     * Performs the event processing.
     * <p/>
     * This method must be overwritten by subclasses to specialize their type of processing.
     *
     * @param e the event to process.
     */
    public abstract void process(Event2 e) throws Throwable;

    /**
     * Returns the task type.
     * <p/>
     * The value is also used as the log category of this thread's messages.
     *
     * @return the task type ID.
     */
    public abstract int getTaskType();

    private static String decode(char[] encoded) {
        for (int i = 0, c = encoded.length; i < c; i++) {
            encoded[i] ^= i % 5 == 0 ? 0x0A : (i % 5 == 1 ? 0x13 :
                    (i % 5 == 2 ? 0x53 : (i % 5 == 3 ? 0x4E : 0x58)));
        }
        return new String(encoded).intern();
    }

    private static char[] toChars(String s) {
        char[] carray = s.toCharArray();
        if (carray.length < 2) {
            carray[0] ^= 0x58;
        }

        return carray;
    }

}
