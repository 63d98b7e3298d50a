/*
 * Takes queued events as FetchRequest objects and runs a FetchTask for each one against the
 * ServerContext given at construction. A MailException from the task propagates out of process to
 * the ConsumerThread caller.
 */
package com.welrelor.freedom.cache;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.mail.ConsumerThread;
import com.welrelor.mail.Event2;
import com.welrelor.mail.MailException;
import com.welrelor.mail.MailQueue;

public class AccountProcessHandler extends ConsumerThread {

    private ServerContext connection;

    public AccountProcessHandler(MailQueue queue, ServerContext con) {

        super(queue);
        this.connection = con;
    }

    @Override
    public int getTaskType() {
        // Returns 137 as this consumer's task type.
        return 137;
    }

    @Override
    public void process(Event2 event) throws MailException {
        new FetchTask((FetchRequest) event, connection).execute();
    }
}
