/*
 * Runs a daemon thread that deletes entries in the context's temp directory that have not been
 * modified for seven days. The first sweep runs right after start, and each sweep is followed by a
 * one-day sleep. init must come before start and destroy because both use the context and thread
 * it sets. For shutdown, destroy turns runGate red and interrupts the sleep, and run turns the
 * gate green when it exits so the wait in destroy can end.
 */
package com.welrelor.freedom.plugin;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.StartableService;
import com.welrelor.freedom.context2.FreedomContext;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Semaphor;

import java.io.File;

public class SystemTempCleaner implements Runnable, StartableService {
	private long sleepMillis;
	private Semaphor runGate = new Semaphor(true);
	protected ServerContext context;
	private Thread worker;
	private static final String serviceName;
	private static final long DAY_MILLIS = 86400000L; // 24 * 60 * 60 * 1000
	private static final long WEEK_MILLIS = 604800000L; // 7 * 24 * 60 * 60 * 1000
	private static String[] strings;
	static {
		String[] astring = new String[5];
		serviceName = decodeString(decodeChars(""));
		astring[0] = decodeString(decodeChars(""));
		astring[1] = decodeString(decodeChars(""));
		astring[2] = decodeString(decodeChars(""));
		astring[3] = decodeString(decodeChars(""));
		astring[4] = decodeString(decodeChars(""));
		strings = astring;
	}

	public SystemTempCleaner() {
	}

	public void destroy() throws Exception {
		runGate.setRed();
		worker.interrupt();
		runGate.waitGreen(30000L);
	}

	public String getServiceName() {
		return serviceName;
	}

	public void init(ServerContext servercontext) throws Exception {
		context = servercontext;
		servercontext.getProperties();
		// Fixed at one day; no setting is read.
		sleepMillis = DAY_MILLIS;
		worker = new Thread(this, serviceName);
		worker.setDaemon(true);
	}

	public void start() {
		context.getErrorLogger().logMessageAt(133, strings[0]);
		worker.start();
	}

	public void run() {
		// A nonzero debug flag stops after one sweep and one pause.
		int debugFlag = MailSpooler.debugFlag;
		while (runGate.isGreen()) {
			cleanSystemTemp();
			pause();
			if(debugFlag != 0){
				break;
			}
		}
		context.getErrorLogger().logMessageAt(133, strings[4]);
		runGate.setGreen();
	}

	public void cleanSystemTemp() {
		int debugFlag = MailSpooler.debugFlag;
		try {
			AbstractLogger abstractlogger = context.getErrorLogger();
			abstractlogger.logMessageAt(2, strings[2]);
			
			// The cast needs a FreedomContext; any other context throws here, and the catch below
			// logs it.
			File tmp = ((FreedomContext)context).getTempDir();
			// The cutoff is seven days before now, so a file last modified 8 days ago falls below
			// it and is deleted, while one modified 6 days ago is kept.
			long cutoff = System.currentTimeMillis() - 7*24*60*60*1000L;
			// Only direct entries are checked; a null listing throws inside the try and is logged.
			File[] oldFiles = tmp.listFiles();
			for(int i=0; i< oldFiles.length; i++){
				if (oldFiles[i].lastModified() < cutoff) {
					oldFiles[i].delete();
					abstractlogger.logMessageAt(2, strings[1] + oldFiles[i].getAbsolutePath());
				}
				// A nonzero flag checks only the first entry.
				if(debugFlag != 0){
					break;
				}
			}
		} catch (Throwable throwable) {
			// Errors are logged and swallowed, so the loop keeps its daily schedule.
			context.getErrorLogger().logErrorTwo(133, 0, throwable);
		}
	}

	private void pause() {
		try {
			Thread.sleep(sleepMillis);
		} catch (InterruptedException interruptedexception) {
			// An interrupt from destroy ends the day-long sleep early; the loop then rechecks the
			// gate.
			context.getErrorLogger().logMessageAt(133, strings[3]);
		}
	}

	private static char[] decodeChars(String s) {
		char c[] = s.toCharArray();
		if (c.length < 2) {
			c[0] ^= '}';
		}
		return c;
	}

	private static String decodeString(char ac[]) {
		int i = ac.length;
		// Each char is XORed with one of five key chars chosen by index modulo 5, and the result
		// is interned.
		for (int j = 0; i > j; j++) {
			char c2 = ac[j];
			char c3;
			switch (j % 5) {
			case 0: // '\0'
				c3 = '>';
				break;
			case 1: // '\001'
				c3 = '\022';
				break;
			case 2: // '\002'
				c3 = 'd';
				break;
			case 3: // '\003'
				c3 = 'n';
				break;
			default:
				c3 = '}';
				break;
			}
			ac[j] = (char) (c2 ^ c3);
		}
		return (new String(ac)).intern();
	}
}
