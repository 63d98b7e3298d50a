/*
 * ErrorLogger that writes through a PrintWriter wrapping the given Writer. An exception produces
 * two prefixed lines, one for its toString and one for its message, followed by its stack trace.
 */
package com.welrelor.oldutil;

import java.io.PrintWriter;
import java.io.Writer;

public class LoggerWriter
	implements ErrorLogger
{
	/**
	 * Created without autoflush, so lines reach the Writer only as the PrintWriter buffers them
	 * out or when it is flushed.
	 */
	PrintWriter writer;

	public LoggerWriter(Writer out) {
		writer = new PrintWriter(out);
	}

	public void logException(Exception e) {
		writer.println(messages[0]+e);
		writer.println(messages[1]+e.getMessage());
		e.printStackTrace(writer);
	}

	public void logMessage(String msg) {
		writer.println(msg);
	}

	private static final int[] XOR = {0x4B,0x5E,0x72,0x02,0x44};

	private static String[] messages = new String[] {
		xorDecode(toXorChars("")),
		xorDecode(toXorChars(""))
	};

	private static char[] toXorChars(String source) {
		char[] c = source.toCharArray();
		if (c.length<2) c[0]^=(char)0x44;
		return c;
	}

	private static String xorDecode(char[] source) {
		char[] dest = source;
		for (int i = 0, c = source.length; i<c; i++) {
			dest[i] = (char)(source[i]^XOR[i%XOR.length]);
		}
		return new String(dest).intern();
	}
}
