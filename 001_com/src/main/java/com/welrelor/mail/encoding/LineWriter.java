package com.welrelor.mail.encoding;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

/**
 * A PrintWriter for the mail protocols: each line ends with CRLF, whatever the platform, and the
 * text goes out as ISO-8859-1.
 */
public class LineWriter extends PrintWriter {

	public LineWriter(OutputStream out, boolean autoFlush) {
		super(writerFor(out), autoFlush);
	}

	private static OutputStreamWriter writerFor(OutputStream out) {
		try {
			return new OutputStreamWriter(out, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			return new OutputStreamWriter(out);
		}
	}

	public void println() {
		synchronized (lock) {
			write("\r\n");
			flush();
		}
	}
}
