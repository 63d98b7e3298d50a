/*
 * Runs a daemon thread that writes a full thread dump to the error logger at a fixed interval.
 * init reads the interval and builds the thread, start logs and launches it, and destroy stops it;
 * init must come first because the other two use the context and thread it sets. run and destroy
 * coordinate through runGate: destroy turns it red and interrupts the sleep, and run turns it
 * green as its last step so the wait in destroy can end.
 */
package com.welrelor.freedom.plugin;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.StartableService;
import com.welrelor.util.Semaphor;
import com.welrelor.util.ThreadDumper;
import com.welrelor.util.TypedProperties;

public class HeartbeatService implements Runnable, StartableService {
	private long pollIntervalMs;
	private Semaphor runGate = new Semaphor(true);
	protected ServerContext context;
	private Thread worker;
	private static final String serviceName;
	private static final long MINUTE_MILLIS = 60000L;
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

	public HeartbeatService() {
	}

	public void destroy() throws Exception {
		runGate.setRed();
		worker.interrupt();
		// The interrupt cuts short a sleep that may last many minutes, and the wait for the loop
		// to finish is bounded at 30000 ms.
		runGate.waitGreen(30000L);
	}

	public String getServiceName() {
		return serviceName;
	}

	public void init(ServerContext servercontext) throws Exception {
		context = servercontext;
		TypedProperties typedproperties = servercontext.getTypedProperties();
		int i = typedproperties.getIntDefault(strings[1], 10);
		// The setting is in minutes with a default of 10, so 10 gives 600000 ms between dumps.
		pollIntervalMs = 60000L * i;
		worker = new Thread(this, serviceName);
		worker.setDaemon(true);
	}

	public void start() {
		context.getErrorLogger().logMessageAt(133, strings[2]);
		worker.start();
	}

	public void run() {
		int debugFlag = MailSpooler.debugFlag;
		while (runGate.isGreen()) {
			try {
				context.getErrorLogger().logMessageAt(2, strings[3] + ThreadDumper.dump());
			} catch (Throwable throwable) {
				context.getErrorLogger().logErrorTwo(133, 0, throwable);
			} finally {
				// Pausing in finally means a failure that repeats is logged at most once per
				// interval.
				pause();
			}
			if(debugFlag != 0){
				break;
			}
		}
		context.getErrorLogger().logMessageAt(133, strings[4]);
		runGate.setGreen();
	}

	private void pause() {
		try {
			Thread.sleep(pollIntervalMs);
		} catch (InterruptedException interruptedexception) {
			// An interrupt only logs and returns; the loop then rechecks the gate, so a stray
			// interrupt just shortens one wait.
			context.getErrorLogger().logMessageAt(133, strings[0]);
		}
	}

	private static char[] decodeChars(String s) {
		char c[] = s.toCharArray();
		if (c.length < 2) {
			c[0] ^= '\003';
		}
		return c;
	}

	private static String decodeString(char ac[]) {
		int i = ac.length;
		// Each char is XORed with one of five key chars chosen by its index modulo 5, so index 7
		// uses slot 2.
		for (int j = 0; i > j; j++) {
			char c2 = ac[j];
			char c3;
			switch (j % 5) {
			case 0: // '\0'
				c3 = 'G';
				break;
			case 1: // '\001'
				c3 = '\027';
				break;
			case 2: // '\002'
				c3 = 'f';
				break;
			case 3: // '\003'
				c3 = '|';
				break;
			default:
				c3 = '\003';
				break;
			}
			ac[j] = (char) (c2 ^ c3);
		}
		return (new String(ac)).intern();
	}
}
