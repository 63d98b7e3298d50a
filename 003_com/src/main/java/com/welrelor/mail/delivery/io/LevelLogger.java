/*
 * Adapts an AbstractLogger to LogTarget by numbering the five levels from trace 0 to error 4 and
 * sending every message under one numeric tag. Each public method forwards to logAt, which drops
 * messages below the threshold, prepends that level's prefix, and logs any throwable as a separate
 * entry after the message.
 */
package com.welrelor.mail.delivery.io;

import com.welrelor.util.AbstractLogger;

public class LevelLogger implements LogTarget {

	private AbstractLogger logSink;
	private int threshold;
	private int tag;
	
	/**
	 * Indexed by level number, so there must be one entry for each level from 0 to 4.
	 */
	private static final String[] prefixes = new String[] {
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars(""))
	};

	public
	LevelLogger(AbstractLogger logSink, int threshold, int tag) {

		this.logSink = logSink;
		this.threshold = threshold;
		this.tag = tag;

	}

	private void
	logAt(int level, String message, Throwable ex) {

		// A threshold of 2, for example, passes info, warn and error (levels 2, 3 and 4) and drops
		// trace and debug.
		if (level >= threshold) {

			logSink.logMessageAt(tag, prefixes[level] + message);

			if (ex != null) logSink.logErrorAt(tag, ex);

		}

	}

	private void
	logAt(int level, String message) {

		logAt(level, message, null);
	}

	public void
	logTrace(String message) {

		logAt(0, message);
	}

	public void
	logTrace(String message, Throwable ex) {

		logAt(0, message, ex);
	}

	public boolean
	isTraceEnabled() {

		// Each enabled check uses the same test as logAt: a level is enabled when the threshold is
		// at most that level.
		return threshold <= 0;
	}

	public void
	logDebug(String message) {

		logAt(1, message);
	}

	public void
	logDebug(String message, Throwable ex) {

		logAt(1, message, ex);
	}

	public boolean
	isDebugEnabled() {

		return threshold <= 1;
	}

	public void
	logInfo(String message) {

		logAt(2, message);
	}

	public void
	logInfo(String message, Throwable ex) {

		logAt(2, message, ex);
	}

	public boolean
	isInfoEnabled() {

		return threshold <= 2;
	}

	public void
	logWarn(String message) {

		logAt(3, message);
	}

	public void
	logWarn(String message, Throwable ex) {

		logAt(3, message, ex);
	}

	public boolean
	isWarnEnabled() {

		return threshold <= 3;
	}

	public void
	logError(String message) {

		logAt(4, message);
	}

	public void
	logError(String message, Throwable ex) {

		logAt(4,  message, ex);
	}

	public boolean
	isErrorEnabled() {

		return threshold <= 4;
	}

	public LogTarget withTag(String tag) {

		// The string tag is ignored, and the same instance keeps its numeric tag.
		return this;
	}

	private static char[] decodeChars(String value) {
		final char[] chars = value.toCharArray();
		if (chars.length < 2)
			chars[0] = (char)((int)chars[0] ^ (int)'\u0014');
		return chars;
	}

	private static String decodeString(char[] encoded) {
		final int size = encoded.length;
		final char[] decoded = encoded;
		// Each character is XORed with a key chosen by its position modulo 5, so applying the same
		// keys again gives back the input.
		for (int i = 0; size > i; i++) {
			final char[] chars = decoded;
			final int index = i;
			final char ch = chars[index];
			final int key;
			switch (i % 5) {
			case 0:
				key = 123;
				break;
			case 1:
				key = 48;
				break;
			case 2:
				key = 17;
				break;
			case 3:
				key = 80;
				break;
			default:
				key = 20;
				break;
			}
			chars[index] = (char)(ch ^ key);
		}
		return new String(decoded).intern();
	}


}
