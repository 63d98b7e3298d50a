/*
 * Pool worker that runs one POP3 fetch for each queue item, passing the item and the server
 * context it got at construction to a new Pop3Fetcher.
 */
package com.welrelor.freedom.account;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.mail.ConnectionSource;
import com.welrelor.mail.Worker;
import com.welrelor.mail.WorkerPool;

public class Pop3FetchTask extends Worker {
    private ServerContext context;
     

    public void process(ConnectionSource ticket) {

            Pop3Fetcher worker = null;
            try {
                // Items must be QueueItem instances, or this cast throws; execute handles
                // MailProcessingException itself.
                worker = new Pop3Fetcher((QueueItem) ticket, context);
                worker.execute();
            } finally {
                worker = null;
            }

    }

    public int logCategory() {
        return 148;
    }

    public Pop3FetchTask(WorkerPool poolManager, ServerContext context) {
        super(poolManager);
        this.context = context;
    }
}
