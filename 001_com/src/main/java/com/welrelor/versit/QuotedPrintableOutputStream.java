package com.welrelor.versit;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
OutputStream filter for converting bytes to "=" quoted hex bytes. Lines are
wrapped with a "=" terminating the line part.
 */
public class QuotedPrintableOutputStream extends FilterOutputStream {

	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	private int lineLength, lineLimit;

	// a space is held back until the next byte shows whether it ends a line
	private boolean lastWasCR = false, pendingSpace = false;

	/**
	 * With flush true, an =XX escape is written and counted as three columns. A soft break "=\r\n"
	 * goes first whenever the line would pass lineLimit. c must be 0 to 255.
	 */
	protected void writeChar(int c, boolean flush) throws IOException {
		if (flush) {
			lineLength += 3;
			if (lineLength > lineLimit) {
				out.write('=');
				out.write('\r');
				out.write('\n');
				lineLength = 3;
			}
			out.write('=');
			out.write(HEX_DIGITS[c >> 4]);
			out.write(HEX_DIGITS[c & 0xf]);
		} else {
			lineLength++;
			if (lineLength > lineLimit) {
				out.write('=');
				out.write('\r');
				out.write('\n');
				lineLength = 1;
			}
			out.write(c);
		}
	}

	/**
	 * Line breaks come out escaped as "=0D=0A", not as real breaks, and do not reset lineLength.
	 */
	private void writeLineBreak() throws IOException {
		writeChar('\r', true);
		writeChar('\n', true);
	}

	public void close() throws IOException {
		out.close();
	}

	public void flush() throws IOException {
		if (pendingSpace) {
			// A space at the end of the written data is escaped as =20.
			writeChar(' ', true);
			pendingSpace = false;
		}
		out.flush();
	}

	public void write(int b) throws IOException {
		b &= 0xff;
		if (pendingSpace) {
			// A space right before a line break is escaped as =20. Any other following byte lets
			// it be written plainly.
			if (b == '\r' || b == '\n') {
				writeChar(' ', true);
				pendingSpace = false;
			} else {
				writeChar(' ', false);
				pendingSpace = false;
			}
			// and continue...
		}
		if (b == ' ') {
			pendingSpace = true;
		} else if (b == '\r') {
			lastWasCR = true;
			writeLineBreak();
		} else if (b == '\n') {
			// An LF directly after CR is dropped, so CR LF gives one escaped break.
			if (lastWasCR)
				lastWasCR = false;
			else
				writeLineBreak();
		} else {
			// Control bytes, bytes from 127 up, and '=' itself are escaped.
			if (b < 32 || b >= 127 || b == '=')
				writeChar(b, true);
			else
				writeChar(b, false);
		}
	}

	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		for (int i = 0; i < len; ++i)
			write(b[off + i]);
	}

	public QuotedPrintableOutputStream(OutputStream out) {
		this(out, 76);
	}

	public QuotedPrintableOutputStream(OutputStream out, int lineLength) {
		super(out);
		// One column is kept for the '=' of a soft break; with the default 76, text runs to 75
		// columns plus '='.
		lineLimit = lineLength - 1;
	}
}
