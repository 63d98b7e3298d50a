/*
 * Pool worker that takes a queued timed file, runs a direct inbound mail task on it, and then logs
 * how long the file waited from being enqueued to being finished whenever log category 141 is
 * enabled.
 */
package com.welrelor.freedom.account;

import com.welrelor.mail.ConnectionSource;
import com.welrelor.mail.Worker;
import com.welrelor.mail.WorkerPool;
import com.welrelor.util.LeveledLogger;

public class DecodingWorker extends Worker {
    private SpoolPaths spoolPaths;

    public int logCategory() {
        return 141;
    }

    public void process(ConnectionSource connectionSource) throws Throwable {
        // This worker only accepts TimedFile items from the pool; any other ConnectionSource makes
        // this cast throw.
        TimedFile item = (TimedFile)connectionSource;

        try {
            MailProcessor proc = new DirectInMailTask(item.getFile(), spoolPaths);
            proc.processFile();
        } finally {
            if (LeveledLogger.getInstance().isLevelEnabled(141)) {
                // Elapsed milliseconds since enqueue are divided by 1000, so 2500 ms gives 2.5 s;
                // this runs in finally, so failed runs are timed too.
                float dt = (System.currentTimeMillis() - item.getEnqueuedAt()) / 1000.0f;
                LeveledLogger.getInstance().log(141, "Processing of message "+item.getFile().getName() +" completed "+dt+" s. after it was placed in the queue");
            }
            item = null;
        }
    }

    public DecodingWorker(WorkerPool pm, SpoolPaths spoolPaths) {
        super(pm);
        this.spoolPaths = spoolPaths;
    }
}
