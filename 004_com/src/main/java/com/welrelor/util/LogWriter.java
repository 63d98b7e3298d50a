/*
 * Collects written text in an in-memory buffer; each flush trims that text, empties the buffer,
 * adds the optional prefix and hands the result to the logger at the fixed level.
 */
package com.welrelor.util;

import java.io.FilterWriter;
import java.io.StringWriter;

public class LogWriter extends FilterWriter {
	private AbstractLogger logger;
	private StringWriter buffer;
	private int level;
	private String prefix;
	public LogWriter(AbstractLogger logger, int level, String prefix) {
		super(new StringWriter());
		this.logger = logger;
		this.level = level;
		this.prefix = prefix;
		this.buffer = (StringWriter)out;
	}
	public void flush() {
		StringBuffer b = buffer.getBuffer();
		String s = b.toString().trim();
		b.setLength(0);
		if (prefix != null)
			s = prefix + s;
		logger.logMessage(level, s);
	}
}
