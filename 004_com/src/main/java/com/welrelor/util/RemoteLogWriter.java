/*
 * A Writer that collects characters in memory and sends them to a URL on flush. Each flush that
 * has pending text empties the buffer and starts a new thread. That thread calls Retrier.retry
 * with 8 and an attempt that opens a connection, sets one request property, writes the text as the
 * body and reads the reply. close only marks the writer closed; after that, write and flush throw
 * IOException, and unflushed text is not sent.
 */
package com.welrelor.util;

import com.welrelor.util.retry.Attempt;
import com.welrelor.util.retry.Retrier;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class RemoteLogWriter extends Writer {
	
	/**
	 * Text written since the last flush.
	 */
	StringBuffer buffer = new StringBuffer();
	boolean closed;
	URL url;
	
	public RemoteLogWriter(final String urlLoc) throws MalformedURLException {
		this.url = new URL(urlLoc);
	}

	private void checkOpen() throws IOException {
		if (closed)
			throw new IOException(headers[0]);
	}
	
	@Override
	public void write(final char[] cbuf, final int off, final int len)
			throws IOException {
		checkOpen();
		buffer.append(cbuf, off, len);
	}
	
	@Override
	public void flush() throws IOException {
		checkOpen();
		if (buffer.length() > 0) {
			final String msgString = buffer.toString();
			// The buffer is cleared before the thread starts, so writes made during an upload go
			// to the next batch; msgString holds this batch alone.
			buffer.setLength(0);
			// flush does not wait for the upload, so uploads from several flushes can run at once
			// and reach the server in any order.
			final Thread runner = new Thread(new Runnable() {
				public void run() {
					try {
						Retrier.retry(new Attempt() {
							private static final String[] strings = {decodeString(decodeChars("")), decodeString(decodeChars(""))};
							// One attempt: any exception thrown here goes back to Retrier, and
							// success always returns null.
							public Object call() throws Exception {
								final boolean singleTry = PropertySource.singleIteration;
								URLConnection conn = url.openConnection();
								conn.setDoInput(true);
								conn.setDoOutput(true);
								conn.setUseCaches(false);
								conn.setRequestProperty(strings[1], strings[0]);
								OutputStream out = conn.getOutputStream();
								PrintWriter writer = new PrintWriter(out);
								writer.print(msgString);
								writer.flush();
								// The body is written and closed before getInputStream, which
								// completes the request and gives the reply.
								writer.close();
								out.close();
								
								String inputLine;
								// The reply is read to its end; under singleIteration only its
								// first line is read.
								InputStreamReader isr = new InputStreamReader (conn.getInputStream());
								BufferedReader reader = new BufferedReader (isr);
								// drain the response
								while ((inputLine = reader.readLine()) != null && !singleTry) {
								}
								isr.close();
								return null;
							}

							// first step of the string constant decoding
							private static char[] decodeChars(String codedChars) {
								char[] cc = codedChars.toCharArray();
								if (cc.length < 2) {
									cc[0] ^= 54;
								}
								return cc;
							}

							// XORs each char with a key that cycles every five positions
							private static String decodeString(char[] codedChars) {
								for (int i = 0, n; i < (n = codedChars.length); i++)
									codedChars[i] ^= i % 5 == 0 ? 90 : (i % 5 == 1 ? 110 : (i % 5 == 2 ? 9 : (i % 5 == 3 ? 79 : 54)));
								return new String (codedChars).intern();
							}
						}, 8);
					} catch (Exception e) {
						// An exception that escapes Retrier is only printed, and that batch of
						// text is then lost.
						e.printStackTrace();
					}
				}
			}, headers[1]);
			runner.start();
		}
	}

	@Override
	public void close() throws IOException {
		// Sends nothing; text still in the buffer stays unsent.
		this.closed = true;
	}
	
	// first step of the string constant decoding
	private static char[] decodeChars(String codedChars) {
		char[] cc = codedChars.toCharArray();
		if (cc.length < 2) {
			cc[0] ^= 40;
		}
		return cc;
	}
	
	// XORs each char with a key that cycles every five positions
	private static String decodeString(char[] codedChars) {
		for (int i = 0, n; i < (n = codedChars.length); i++)
			codedChars[i] ^= i % 5 == 0 ? 58 : (i % 5 == 1 ? 34 : (i % 5 == 2 ? 17 : (i % 5 == 3 ? 1 : 40)));
		return new String (codedChars).intern();
	}
	
	private static String[] headers = { decodeString(decodeChars("")), decodeString(decodeChars("")) };
	
}
