/*
 * Deletes old files from the directory that holds the log file. init derives that directory from
 * Log.BaseFileName and creates a daemon thread; start launches it. Each pass removes files last
 * modified more than Log.CleanupDays days ago (default 7) and then sleeps a day. destroy turns the
 * running semaphore red, interrupts the sleep and waits for run to turn it green again.
 */
package com.welrelor.freedom.mail;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.StartableModule;
import com.welrelor.util.Semaphor;

import java.io.File;

/**
 * Background thread which deletes old files from the log directory.
 */
public class LogCleaner implements StartableModule, Runnable {

	private static final String THREAD_NAME = "LogCleaner";
	
	/**
	 * A long constant keeps the product with the day count in long arithmetic: 30 days is
	 * 2,592,000,000 ms, which is more than an int can hold.
	 */
	private static final long MILLIS_PER_DAY = 1000l * 60 * 60 * 24;

	/** Field which indicates that thread is running. */
	private Semaphor running = new Semaphor(true);
	
	/** Server context holding the logger and properties. */
	protected ServerContext context;
	
	private Thread thread;
	private String logPath;
	private long sleepTime;

	private void pause() {
		try {
			Thread.sleep(this.sleepTime);
		} catch (InterruptedException e) {
			// The interrupt is only logged; the loop then stops because destroy has already set
			// running red.
			context.getLogger().log(133, "LogCleaner Daemon Interrupted.");
		}
	}

	public void run() {
		while (running.isGreen()) {
			try {
				int cleanupDays = context.getProperties().getInt("Log.CleanupDays", 7);
				// Despite its name, this holds cleanupDays days in milliseconds: 7 days gives
				// 604,800,000.
				long thirtyDays = MILLIS_PER_DAY * cleanupDays;
				
				context.getLogger();
				long dueDate = System.currentTimeMillis() - thirtyDays;
				
				File directory = new File(logPath);

				// A missing directory throws into the catch below, which logs it and retries after
				// the next pause.
				if (!directory.exists()) {
					throw new Exception("Log Cleaner could not find the " +
											 "directory for log files: " + logPath);
				}

				File[] files = directory.listFiles();
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					if (file.lastModified() < dueDate) {
						// A file that cannot be deleted is logged and skipped, and the scan
						// continues.
						if (!file.delete()) {
							context.getLogger().logToLevels(
								133,
								0, "Unable to delete old log file: " +
								file.getAbsolutePath());
						}
					}
				}
			} catch (Throwable e) {
				try {
					this.context.initialize();
				} catch (Exception e2) {
					this.context.getLogger().log(0, e2);
				}
				context.getLogger().logToLevels(
					133,
					0, e);
			} finally {
				pause();
			}
		}
		context.getLogger().log(133, "LogCleaner Daemon Stopped.");
		running.setGreen();
	}

	public void start() {
		context.getLogger().log(133, "LogCleaner Daemon started.");
		thread.start();
	}

	public void init(ServerContext context) throws Exception {
		this.context = context;
        String baseFile = context.getProperties().getProperty("Log.BaseFileName");
        if (baseFile == null) {
            throw new Exception("Log Cleaner requires the property Log.BaseFileName.");
        }
        // getAbsoluteFile comes first so that a bare name such as server.log still has a parent,
        // namely the working directory.
        this.logPath = new File(baseFile).getAbsoluteFile().getParentFile().getAbsolutePath();
		this.sleepTime = MILLIS_PER_DAY;			//24 hours	
		
		this.thread = new Thread(this, THREAD_NAME);
		this.thread.setDaemon(true);
	}

	public void destroy() throws Exception {
		running.setRed();
		thread.interrupt();
		// Waits up to 30 s for run to finish its current pass and signal green.
		running.waitGreen(30000);
	}

}
