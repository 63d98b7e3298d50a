package com.welrelor.mail.delivery;

import com.welrelor.util.TypedProperties;

/**
 * A daemon thread of the mail server (listener, file scanner, timer): it runs under the name that
 * the subclass gives, for the mail context that owns it. The scanners sleep between their rounds;
 * wakeUp() and stop() interrupt that sleep so that the next round starts at once.
 */
abstract class BackgroundTask implements Runnable {

    protected MailContext owner;

    private Thread thread;

    protected BackgroundTask(MailContext owner, TypedProperties properties) {
        this.owner = owner;
    }

    public abstract String threadName();

    public void start() {
        thread = new Thread(this, threadName());
        thread.setDaemon(true);
        thread.start();
    }

    public void wakeUp() {
        if (thread != null) {
            thread.interrupt();
        }
    }

    public void stop() {
        wakeUp();
    }
}
