/*
 * Works like a PrintWriter, except that every println variant ends its line with one string kept
 * in the class and pushes the output out at once. All the typed overloads go through the
 * no-argument println to write that line end.
 */
package com.welrelor.mail.delivery.io;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

public class LineEndPrintWriter extends PrintWriter {

	/**
	 * Built once when the class loads and written by println() for every line, so changing it
	 * changes the line terminator of all output from this class.
	 */
	private static String lineEnd = decodeString(decodeChars(""));

	public LineEndPrintWriter(Writer out) {
		super(out);
	}

	public LineEndPrintWriter(Writer out, boolean autoFlush) {
		super(out, autoFlush);
	}

	public LineEndPrintWriter(OutputStream out) {
		super(out);
	}

	public LineEndPrintWriter(OutputStream out, boolean autoFlush) {
		super(out, autoFlush);
	}

	/**
	 * Terminate the current line with the fixed line end of this class instead of the system
	 * line separator, and flush after every line.
	 */
	@Override
	public void println() {
		print(lineEnd);
		// Because this flush is here, every println overload flushes, whether or not autoFlush was
		// asked for in the constructor.
		super.flush();
	}

	@Override
	public void println(boolean x) {
		// Holding the lock across print and println keeps a value and its line end together when
		// several threads share this writer.
		synchronized (this.lock) {
			print(x);
			println();
		}
	}

	@Override
	public void println(char x) {
		synchronized (this.lock) {
			print(x);
			println();
		}
	}

	@Override
	public void println(int x) {
		synchronized (this.lock) {
			print(x);
			println();
		}
	}

	@Override
	public void println(long x) {
		synchronized (this.lock) {
			print(x);
			println();
		}
	}

	@Override
	public void println(float x) {
		synchronized (this.lock) {
			print(x);
			println();
		}
	}

	@Override
	public void println(double x) {
		synchronized (this.lock) {
			print(x);
			println();
		}
	}

	@Override
	public void println(char[] x) {
		synchronized (this.lock) {
			print(x);
			println();
		}
	}

	@Override
	public void println(String x) {
		synchronized (this.lock) {
			print(x);
			println();
		}
	}

	@Override
	public void println(Object x) {
		synchronized (this.lock) {
			print(x);
			println();
		}
	}

	private static char[] decodeChars(String value) {
		final char[] chars = value.toCharArray();
		if (chars.length < 2)
			chars[0] = (char)((int)chars[0] ^ (int)':');
		return chars;
	}

	private static String decodeString(char[] encoded) {
		final int size = encoded.length;
		final char[] decoded = encoded;
		// XOR pass over each position, with keys that repeat every five characters.
		for (int i = 0; size > i; i++) {
			final char[] chars = decoded;
			final int index = i;
			final char ch = chars[index];
			final int key;
			switch (i % 5) {
			case 0:
				key = 9;
				break;
			case 1:
				key = 78;
				break;
			case 2:
				key = 32;
				break;
			case 3:
				key = 1;
				break;
			default:
				key = 58;
				break;
			}
			chars[index] = (char)(ch ^ key);
		}
		return new String(decoded).intern();
	}

}
