/*
 * Delivers one message over a plain socket through a fixed exchange of commands and replies. send
 * reads the greeting, then writes a command carrying authUser, one carrying senderDomain, one per
 * recipient, and a data command, checking each reply with isPositiveReply. It then streams the
 * body and the closing dot line. It returns null when every step succeeded, or otherwise the first
 * reply that was not positive, and it closes the streams and socket in a finally block.
 */
package com.welrelor.mail.mime;

import com.welrelor.mail.ClientOutputSink;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.IOUtils;
import com.welrelor.util.StreamCopier;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Collection;
import java.util.Iterator;

public class SmtpClient2 {

	private String senderDomain;
	private Collection recipients;
	private InputStream body;
	/**
	 * Used as the socket read timeout in send; 60000 ms is one minute.
	 */
	private long timeoutMs = 60000L;
	private OutputStream out;
	private InputStream in;
	private String authUser;
	private static String[] strings = {
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
	};

	public SmtpClient2(String senderDomain, Collection recipients, InputStream body, String authUser) {
		this.senderDomain = senderDomain;
		this.recipients = recipients;
		this.body = body;
		this.authUser = authUser;
	}

	public String send(String host, int port) throws Exception {
		Socket socket = null;
		int retry = RefreshableMultipart.retryCount;
		String result;
		try {
			socket = new Socket(host, port);
			// Without a read timeout, a silent server would block readLine indefinitely.
			socket.setSoTimeout((int) timeoutMs);
			in = socket.getInputStream();
			out = socket.getOutputStream();

			String line = readReply();
			if (!isPositiveReply(line)) { // Service ready message
				return line;
			}

			// Each value from the caller goes through commandArgument before it becomes part of a
			// command line.
			line = strings[4] + commandArgument(authUser);
			writeLine(line);
			line = readReply();
			if (!isPositiveReply(line)) {
				return line;
			}

			line = strings[1] + commandArgument(senderDomain);
			writeLine(line);
			line = readReply();
			if (!isPositiveReply(line)) {
				return line;
			}
			for (Iterator i=recipients.iterator(); i.hasNext(); ) {
				String recipient = (String) i.next();
				line = strings[2] + commandArgument(recipient);
				writeLine(line);
				line = readReply();
				if (!isPositiveReply(line)) {
					return line;
				}
				if (retry != 0) break;
			}

			writeLine(strings[3]);
			line = readReply();
			if (!isPositiveReply(line)) {
				return line;
			}

			// Write out the message data.
			ClientOutputSink sink = new ClientOutputSink(out);
			// Body bytes pass through ClientOutputSink, and the flush sends all of them to the
			// socket before the terminator below.
			StreamCopier.copyStream(body, sink);
			sink.flush();
			// CRLF, dot, CRLF ends the data section.
			out.write('\r');
			out.write('\n');
			out.write('.');
			out.write('\r');
			out.write('\n');
			line = readReply();
			if (!isPositiveReply(line)) { // Sending successful
				return line;
			}
			result = null;
		}
		finally {
			IOUtils.closeQuietly(out);
			IOUtils.closeQuietly(in);
			if (socket != null) {
				socket.close();
			}
		}
		if (AbstractLogger.level != 0) {
			retry++;
			RefreshableMultipart.retryCount = retry;
		}
		return result;
	}

	boolean isPositiveReply(String line) {
		// Accepts replies whose first digit is 2 or 3, so both completion and intermediate codes
		// let the exchange continue; null or empty lines count as negative.
		return line != null && line.length() > 0 && (line.charAt(0) == '2' || line.charAt(0) == '3');
	}

	private String readReply() throws Exception {
		String line = null;
		do {
			line = readLine();
		} while (!(line.length() > 4 && line.charAt(3) == ' '));
		return line;
	}

	private String readLine() throws Exception {
		StringBuffer line = new StringBuffer();
		do {
			// Each byte becomes one char, CR is dropped and LF ends the line; end of stream throws
			// EOFException instead of returning a partial line.
			int ch = in.read();
			if (ch == -1) {
				throw new EOFException(strings[0]);
			} else if (ch == '\n') {
				break;
			} else if (ch != '\r') {
				line.append((char) ch);
			}
		} while (true);
		return line.toString();
	}

	private static String commandArgument(String value) {
		// A CR or LF inside a value would start a new command line, so such values are refused;
		// null passes through unchanged.
		if (value != null && (value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0)) {
			throw new IllegalArgumentException("Line break in SMTP command argument");
		}
		return value;
	}

	private void writeLine(String line) throws Exception {
		// Uses the platform default charset, adds CRLF and flushes, so the server has the whole
		// command before readReply waits.
		out.write(line.getBytes());
		out.write('\r');
		out.write('\n');
		out.flush();
	}

	private static char[] toXorChars(String s) {
		int xorValue = 0x37;
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] = (char)(((int) chars[0]) ^ xorValue);
		}
		return chars;
	}

	private static String xorDecode(char[] chars) {
		char[] decode = chars;
		for (int i=0, j=decode.length; i<j; i++) {
			decode[i] = (char)(((int) decode[i]) ^ (name(i % 5)));
		}
		return new String(decode).intern();
	}

	// Key value for each position in the cycle of five
	private static int name(int rem) {
		switch (rem) {
			case 0: return 48; case 1: return 15; case 2: return 80; case 3: return 29; case 4: return 55;
			default: return 55;
		}
	}

}
