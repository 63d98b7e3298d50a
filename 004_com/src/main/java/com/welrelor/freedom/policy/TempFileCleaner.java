/*
 * Deletes, once a day, the files in the parent directory of a configured path whose last-modified
 * time is older than a configured number of days, seven by default. init must run before start
 * because it resolves the directory and creates the daemon worker. destroy turns the shared
 * semaphore red, interrupts the worker and waits up to 30 s for run to set it green again on exit.
 * Failed rounds are logged, a context restart is attempted, and the loop sleeps and tries again.
 */
package com.welrelor.freedom.policy;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.cache.Startable;
import com.welrelor.util.Semaphor;

import java.io.File;

/**
 * This class is responsible for removing files from a directory when they
 * become more than a configured number of days old.  This class will run
 * endlessly, sleeping a day between runs, until it needs to be shut down.
 */
public class TempFileCleaner implements Runnable, Startable {

	private static final String SERVICE_NAME = decode (charsOf (""));

	/**
	 * 86,400,000 ms, which still fits in int arithmetic before widening to long.
	 */
	private static final long DAY_MILLIS = 1000 * 60 * 60 * 24;


  private long sleepMillis;

  private String directoryPath;

  private Semaphor running = new Semaphor(true);

  protected ServerContext context;

  private Thread worker;

  private static String[] STRINGS;

  static {
      String[] table = new String[7];
      table[0] = decode (charsOf (""));
      table[1] = decode (charsOf (""));
      table[2] = decode (charsOf (""));
      table[3] = decode (charsOf (""));
      table[4] = decode (charsOf (""));
      table[5] = decode (charsOf (""));
      table[6] = decode (charsOf (""));
      STRINGS = table;
  }


	public void destroy() throws Exception {
		running.setRed();
		worker.interrupt();
		running.waitGreen(30000L);
	}


	public String getServiceName() {
		return SERVICE_NAME;
	}


	public void init (ServerContext context) throws Exception {
		this.context = context;

		String tmpFilePath = context.getConfigStore().getProperty (STRINGS[0]);

    // Clean the parent directory of the configured path.
    File f = new File (tmpFilePath);
    // The directory cleaned is the parent of the configured path, not the path itself; for example
    // "a/b/c" gives the absolute form of "a/b". A path with no parent component makes
    // getParentFile return null, so init throws.
    String parent = f.getParentFile().getAbsolutePath();
    directoryPath = parent;

		// Run once a day.
    sleepMillis = (1000 * 60 * 60 * 24);

    worker = new Thread (this, SERVICE_NAME);
    worker.setDaemon (true);
	}


	public void start() {
	    context.getRegistry().logMessage
        (133, STRINGS[6]);

	    worker.start();
	}


	/**
	 * Continuously loop through the directory and remove files that are older
	 * than the configured number of days.
	 */
	public void run() {
        while (running.isGreen()) {
	        try {
	        	// Read again on every round, so a changed setting applies from the next round on.
	        	int daysOld = context.getConfigStore().getIntDefault(STRINGS[3], 7);

	            context.getRegistry();
	            // The product is long because DAY_MILLIS is long; the default 7 gives 604,800,000
	            // ms before now.
	            long cutOff = System.currentTimeMillis() - daysOld * DAY_MILLIS;

	            File testFile = new File(directoryPath);
	    	    // A missing directory sends the round to the catch block, which attempts a restart
	    	    // and logs.
	    	    if (!testFile.exists()) {
	    	        throw new Exception(STRINGS[2] + directoryPath);
	    	    }

	    	    File[] fileList = testFile.listFiles();
	    	    for (int aFile = 0; aFile < fileList.length; aFile++) {
	    	        File f = fileList[aFile];
	                // Only files strictly older than the cutoff are deleted. Subdirectories are
	                // listed too, and a failed delete is logged before the loop moves on.
	                if (f.lastModified() < cutOff) {
	                    if (!f.delete()) {
	          	            context.getRegistry().logToTwoLevels (133,
	          	                    0, STRINGS[5] + f.getAbsolutePath());
	                    }
	                }

	                if (ControlFlags.altFlow) {break;}
	    	    }

	        } catch (Throwable x) {
	            // The restart is attempted before the original error is logged.
	            try {
		            context.restart();
	            } catch (Exception f) {
	            	context.getRegistry().logException(0, f);
	            }
	          	context.getRegistry().logExceptionToTwoLevels
	              (133, 0, x);

	          } finally {

              	// Sleep until next iteration.
              	sleepBetweenRuns();
	          }
	    }

	    context.getRegistry().logMessage (133,
	            STRINGS[4]);
    	// Tells destroy's waitGreen that the loop has ended.
    	running.setGreen();
	}

	/**
	 * Sleep until the next run time.
	 */
	private void sleepBetweenRuns() {
		try {
			// An interrupt ends the sleep early; the loop then stops if destroy set the state red,
			// and otherwise starts a new round at once.
			Thread.sleep(sleepMillis);
	    } catch (InterruptedException x) {
	    	context.getRegistry().logMessage(133, STRINGS[1]);
    	}
	}


	private static char[] charsOf (String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x4c;
		}
		return chars;
	}


	private static String decode (char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 13;
					break;
				case 1:
					key = 107;
					break;
				case 2:
					key = 35;
					break;
				case 3:
					key = 61;
					break;
				default:
					key = 76;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String (chars).intern();
	}
}
