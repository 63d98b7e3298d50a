package com.welrelor.mail.daemon;

import com.welrelor.util.ConfigProperties;

/**
 * Common base for the mail server's background services, each of which runs on its own daemon
 * thread named by threadName.
 */
abstract class ServiceThread implements Runnable {
	protected MailServer spool;
	protected ConfigProperties settings;
	private Thread thread;

	ServiceThread(MailServer spool, ConfigProperties settings) {
		this.spool = spool;
		this.settings = settings;
	}

	void startThread() {
		thread = new Thread(this, threadName());
		thread.setDaemon(true);
		thread.start();
	}

	void wakeUp() {
		// Does nothing before startThread; afterwards it interrupts the service thread, for
		// example to end a sleep early.
		if (thread != null)
			thread.interrupt();
	}

	public abstract String threadName();

	public abstract void run();

}
