/*
 * Waits, with a time limit, for an external process to exit. waitForExit starts a daemon thread
 * running WaitTask, which blocks in process.waitFor and then sets the semaphor green. The caller
 * waits on that signal for up to maxWait.
 */
package com.welrelor.util;

public class ProcessWaiter {

	private Process process;
	private static String threadNamePrefix = xorDecode(toXorChars(""));

	private class WaitTask implements Runnable {
		Semaphor semaphor = new Semaphor();

		public void run() {
			try {
				process.waitFor();
			} catch (Throwable t) {
				ErrorLog.logErrorAtLevel(2, t);
				return;
			} finally {
				// Runs in finally so the waiting caller is released even when waitFor throws, for
				// example after an interrupt.
				semaphor.setGreen();
			}
		}
	}

	public ProcessWaiter(Process proc) {
		process = proc;
	}

	/**
	 * Waits up to maxWait for the process to exit on a daemon thread and
	 * returns whether it did.
	 */
	public boolean waitForExit(long maxWait) {
		WaitTask task = new WaitTask();
		Thread th = new Thread(task, threadNamePrefix + System.currentTimeMillis());
		// Daemon, so a process that never exits does not keep the JVM alive.
		th.setDaemon(true);
		th.start();

		boolean didSignal = task.semaphor.waitGreen(maxWait);

		if (! didSignal) {
			// Timed out: the interrupt ends the helper thread's waitFor, and the process itself is
			// not stopped here.
			th.interrupt();
		}

		return didSignal;
	}
	
	private static char[] toXorChars(String in) {
		char[] out = in.toCharArray();
		if (out.length < 2) {
			out[0] ^= 'e';
		}
		return out;
	}

	/**
	 * XORs each char with a mask chosen by its position modulo 5 and returns the interned result.
	 */
	private static String xorDecode(char[] codes) {
		for (int i = 0, len = codes.length; i < len; ++i) {
			char mask;
			switch (i % 5) {
				case 0:  mask = 'n'; break;
				case 1:  mask = ':'; break;
				case 2:  mask = 'I'; break;
				case 3:  mask = '4'; break;
				default: mask = 'e';
			}
			codes[i] ^= mask;
		}
		return new String(codes).intern();
	}

}
