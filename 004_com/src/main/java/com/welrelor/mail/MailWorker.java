/*
 * A thread that repeatedly takes items from its store's blocking queue and hands each Connection2
 * to the subclass's process method, logging before and after each step. The store supplies the
 * thread group, thread name and queue at construction, and is told about each outcome: an
 * interrupt, a non-Connection2 item that stops the worker, and each processed item, whose result
 * decides whether the worker exits. Throwables from process or from the rest of the loop are
 * logged and the loop continues.
 */
package com.welrelor.mail;

import com.welrelor.oldutil.BlockingObjectQueue;
import com.welrelor.util.AbstractLogger;

/**
 * A worker thread that takes items from its store's queue and processes them.
 */
public abstract class MailWorker extends Thread {

    private AbstractStore owner;
    private BlockingObjectQueue queue; // items to process
    /**
     * Set only around processing, so isBusy is false while the thread is blocked in take.
     */
    private boolean busy = false;

    private AbstractLogger log = AbstractLogger.getInstance();
    private int level;

    public MailWorker(AbstractStore store) {
        // Every worker is named by the store for index 0, whatever its position among the store's
        // workers.
        super(store.getWorkerGroup(), store.getWorkerName(0));
        owner = store;
        this.queue = store.getQueue();
    }

    public void run() {
        while (true) {
            try {
                Object item = null;
                try {

                    log.logMessage(getLogId(), strings[2] + Thread.currentThread().getName());

                    item = queue.take();

                    log.logMessage(getLogId(), strings[1] + Thread.currentThread().getName() + strings[0] + item.getClass().getName());
                } catch (InterruptedException ie) {
                    owner.workerInterrupted();
                    break;
                }
                // Any object that is not a Connection2, including a marker put in the queue, stops
                // this worker after the store is notified.
                if (!(item instanceof Connection2)) {
                    owner.workerStopped();
                    break;
                }
                Connection2 connectionCarrier = (Connection2) item;
                // Flag this worker as busy while it processes the item
                busy = true;
                try {
                    process(connectionCarrier);
                } catch (Throwable t) {
                    log.logException(0, t);
                }

                log.logMessage(getLogId(), strings[3] + Thread.currentThread().getName());
                // Runs even when process threw, because that throwable was caught above. A true
                // result ends this worker without clearing any other state.
                boolean stop = this.owner.itemProcessed(connectionCarrier);
                connectionCarrier = null;
                item = null;
                busy = false;
                if (stop) {
                    return;
                }
            } catch (Throwable t) {
                log.logException(0, t);
                // keep running
            }

        } // end main loop
    }


    /**
     * A worker thread is considered busy if it is still processing work, rather than if it
     * is still in the queue, waiting for work.
     */
    public boolean isBusy() {
        return busy;
    }

    int getLevel() {
        return level;
    }

    void setLevel(int level) {
        this.level = level;
    }

    public abstract void process(Connection2 item) throws Throwable;
    public abstract int getLogId();


    /**
     * Log label texts used in run, built with the same per-class XOR scheme as the helpers below.
     */
    private static String[] strings = {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        };

private static char[] decodeChars(String value) {
    char[] out = value.toCharArray();
    if (out.length<2) out[0]=(char)((int)out[0] ^ 124);
            return out;
}
private static String decodeString(char[] in) {
    for (int i=0;i<in.length;i++) {
        in[i] = (char) ((((int)in[i]) ^ ((i%5==0) ? 44 : (i%5==1) ? 34 : (i%5==2) ? 4 : (i%5==3) ? 15 : 124)));
            }
            return new String(in).intern();
}
}
