/*
 * Adapts an AbstractLogger to the LeveledLogger interface. Each public level method maps to a
 * fixed number (error 0, warn 1, info 2, debug 3, trace 4) and passes it to one private log
 * method. That method filters by threshold, adds a per-level prefix and writes to the sink on a
 * single channel. The is…Enabled checks use the same comparison, so they agree with what log
 * actually writes.
 */
package com.welrelor.io.support;

import com.welrelor.util.AbstractLogger;

public class LeveledLoggerAdapter implements LeveledLogger {

	private AbstractLogger sink;
	/**
	 * A level is written when its number is at least this value. For example, with threshold 2 the
	 * info, debug and trace calls are written, while error and warn are dropped.
	 */
	private int            threshold;
	private int            channel;

	/**
	 * Indexed by level number, so it needs exactly one entry for each of levels 0 through 4.
	 */
	private static final String[] prefixes = {
			xorDecode(xorPrepare("")),
			xorDecode(xorPrepare("")),
			xorDecode(xorPrepare("")),
			xorDecode(xorPrepare("")),
			xorDecode(xorPrepare(""))
	};


	public LeveledLoggerAdapter(AbstractLogger lg, int thresh, int chan) {

		sink = lg;
		threshold = thresh;
		channel = chan;
		
	}

	/**
	 * The message and the throwable go to the same channel, with the message first. A null
	 * throwable writes only the message.
	 */
	private void log(int level, String msg, Throwable ex) {

		if (level >= threshold) {
			// Callers pass only levels 0 to 4, which keeps the prefixes index in range.
			sink.logMessage(channel, prefixes[level] + msg);
			if (ex != null) {
				sink.logException(channel, ex);
			}
		}

	}

	private void log(int level, String msg) {

		log(level, msg, null);

	}

	public void error(String msg) {
		log(0, msg);
	}

	public void error(String msg, Throwable ex) {
		log(0, msg, ex);
	}

	public boolean isErrorEnabled() {
		// Mirrors the level >= threshold test in log for level 0. Levels 1 to 4 below do the same
		// with their own numbers.
		return (threshold <= 0) ? true: false;
	}

	public void warn(String msg) {
		log(1, msg);
	}

	public void warn(String msg, Throwable ex) {
		log(1, msg, ex);
	}

	public boolean isWarnEnabled() {
		return (threshold <= 1) ? true: false;
	}

	public void info(String msg) {
		log(2, msg);
	}

	public void info(String msg, Throwable ex) {
		log(2, msg, ex);
	}

	public boolean isInfoEnabled() {
		return (threshold <= 2) ? true: false;
	}

	public void debug(String msg) {
		log(3, msg);
	}

	public void debug(String msg, Throwable ex) {
		log(3, msg, ex);
	}

	public boolean isDebugEnabled() {
		return (threshold <= 3) ? true: false;
	}

	public void trace(String msg) {
		log(4, msg);
	}

	public void trace(String msg, Throwable ex) {
		log(4, msg, ex);
	}

	public boolean isTraceEnabled() {
		return (threshold <= 4) ? true: false;
	}

	public LeveledLogger withPrefix(String p) {
		return this;
	}

	private static char[] xorPrepare(String s) {
		char[] b = s.toCharArray();
		if (b.length < 2) {
			b[0] ^= 0x59;
		}
		return b;
	}

	/**
	 * XORs each char in place with a key chosen by its index modulo 5, then interns the resulting
	 * String. The static strings are therefore built once, when the class loads.
	 */
	private static String xorDecode(char[] b) {
		char[] t = b;
		for (int i = 0, l = b.length; i < l; i++) {
			t[i] ^= (i % 5 == 0) ? 'd':
					(i % 5 == 1) ? 0x0003:
						(i % 5 == 2) ? 0x0007:
							(i % 5 == 3) ? 'g': 'Y';
		}
		return new String(t).intern();
	}

}
