package com.welrelor.mail;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a message with its line ends in mail form: a bare CR or a bare LF
 * comes out as CRLF.
 */
public class MailInputStream extends FilterInputStream {

	private boolean pendingLf; // LF to give after a CR that was added
	private boolean lastWasCr;
	private boolean hasAhead; // a byte read past a lone CR
	private int ahead;

	public MailInputStream(InputStream in) {
		super(in);
	}

	private int nextRaw() throws IOException {
		if (hasAhead) {
			hasAhead = false;
			return ahead;
		}
		return in.read();
	}

	public int read() throws IOException {
		if (pendingLf) {
			pendingLf = false;
			return '\n';
		}
		int b = nextRaw();
		if (lastWasCr) {
			lastWasCr = false;
			if (b == '\n')
				return b;
			// a lone CR: end its line, then go on with the byte read
			hasAhead = true;
			ahead = b;
			return '\n';
		}
		if (b == '\r') {
			lastWasCr = true;
		} else if (b == '\n') {
			pendingLf = true;
			return '\r';
		}
		return b;
	}

	public int read(byte[] buffer, int offset, int length) throws IOException {
		if (length == 0)
			return 0;
		int count = 0;
		while (count < length) {
			// stop before blocking once something is read
			if (count > 0 && !pendingLf && !hasAhead && in.available() <= 0)
				break;
			int b = read();
			if (b == -1)
				break;
			buffer[offset + count++] = (byte) b;
		}
		return count == 0 ? -1 : count;
	}

	public long skip(long n) throws IOException {
		long skipped = 0;
		while (skipped < n && read() != -1)
			skipped++;
		return skipped;
	}

	public boolean markSupported() {
		return false;
	}
}
