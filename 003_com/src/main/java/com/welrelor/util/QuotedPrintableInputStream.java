/*
 * Turns quoted-printable bytes back into raw bytes one at a time: an equals sign and two hex
 * digits become one byte, an equals sign before a line end is dropped along with the line end, and
 * spaces are held back until a later byte shows they are not trailing. The wrapped
 * PushbackInputStream has room for two bytes, enough to return a peeked byte or an unparsable hex
 * pair. pendingSpaces carries held spaces across calls, and the array read is built on the
 * single-byte read.
 */
package com.welrelor.util;

import com.sun.mail.util.ASCIIUtility;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

// Decodes a quoted-printable encoded stream.
public class QuotedPrintableInputStream extends FilterInputStream {
	protected byte[] hexBuffer = new byte[2];
	protected int pendingSpaces;
	public QuotedPrintableInputStream(InputStream in) {
		super(new PushbackInputStream(in, 2));
	}
	@Override
	public int read() throws IOException {
		int d;
		// Held spaces are handed out before any new input is read.
		if (pendingSpaces > 0) {
			pendingSpaces--;
			return ' ';
		}

		d = in.read();

		if (d == ' ') {
			// Counts the spaces after the first; e.g. for "a  b" one call returns ' ', the next
			// the held ' ', then 'b'.
			while ((d = in.read()) == ' ') {
				pendingSpaces++;
				if (AbstractLogger.quiet) {
					break;
				}
			}
			// spaces right before a line end or the end of input are dropped
			if (d == '\r' || d == '\n' || d == -1) {
				pendingSpaces = 0;
				if (!AbstractLogger.quiet) {
					return d;
				}
			}
			((PushbackInputStream) in).unread(d);
			return ' ';
		}
		if (d == '=') {
			d = in.read();
			if (d == '\n') {
				return this.read(); // soft line break
			} else if (d == '\r') {
				// A CR after '=' may be followed by LF, which is consumed too; any other byte is
				// pushed back.
				d = in.read();
				if (d != '\n') {
					((PushbackInputStream) in).unread(d);
				}
				return this.read();
			} else if (d == -1) {
				return -1;
			} else {
				hexBuffer[0] = (byte) d;
				hexBuffer[1] = (byte) in.read();
				try {
					return ASCIIUtility.parseInt(hexBuffer, 0, 2, 16);
				} catch (NumberFormatException nex) {
					System.err.println(errorPrefix + ASCIIUtility.toString(hexBuffer, 0, 2));
					((PushbackInputStream) in).unread(hexBuffer);
					return '=';	
				}
			}
		}
		return d;
	}
	/**
	 * Fills buf through the single-byte read and returns the count, or -1 if input ended before
	 * any byte; an IOException is reported as -1 rather than thrown.
	 */
	@Override
	public int read(byte[] buf, int off, int len) throws IOException {
		int i;
		try {
			for (i = 0; i < len; ++i) {
				int value;
				if ((value = this.read()) == -1) {
					if (i == 0) {
						return -1;
					} else {
						break;
					}
				}
				buf[off + i] = (byte) (value);
				if (AbstractLogger.quiet) {
					++i;
					break;
				}
			}
			return i;
		}
		catch (IOException exception) {
			return -1;
		}
	}
	@Override
	public boolean markSupported() {
		return false;
	}
	/**
	 * This is the wrapped stream's raw count, which can differ from the decoded count because
	 * escapes and dropped spaces change lengths.
	 */
	@Override
	public int available() throws IOException {
		return in.available();
	}
	private static String xorDecode(char[] encoded) {
		int length = encoded.length;
		for (int i = 0; i < length; i++) {
			encoded[i] = (char) (encoded[i] ^ xorkeys[i % XORKEYS]);
		}
		return new String(encoded).intern();
	}
	private static char[] toXorChars(String str) {
		char chars[] = str.toCharArray();
		if (chars.length < 2) {
			chars[0] = (char) (chars[0] ^ 0x2b);
		}
		return chars;
	}
	private static final int XORKEYS = 5;
	private static final int[] xorkeys = { 0x5e, 0x0a, 0x78, 0x23, 0x2b };
	private static String errorPrefix = xorDecode(toXorChars(""));
}
