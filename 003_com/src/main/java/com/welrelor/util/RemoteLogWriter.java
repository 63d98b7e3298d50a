/*
 * Collects written characters in memory and, on each flush that finds text, hands a copy to a new
 * background thread and clears the buffer at once. That thread opens a connection on the URL given
 * at construction inside a GuardedAction run through PermissionGate, writes the text, then reads
 * and discards the reply. Failures in the thread are printed there and never reach the writer's
 * caller. After close, write and flush throw IOException.
 */
package com.welrelor.util;

import com.welrelor.util.security.GuardedAction;
import com.welrelor.util.security.PermissionGate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Writer that buffers text and posts it to a URL in a background
 * thread on each flush.
 */
public class RemoteLogWriter extends Writer 
{
	URL url = null;
	StringBuffer buffer = new StringBuffer();
	boolean closed=false;

	private static String strings[];

	static {
		strings = new String[] { xorDecode(toXorKey("")), xorDecode(toXorKey("")) };
	}

	/**
	 * An invalid urlString fails here with MalformedURLException rather than later on flush.
	 */
	public RemoteLogWriter(String urlString)
	throws MalformedURLException
	{		
		url = new URL(urlString);
	}

	private void checkOpen() throws IOException
	{
		if (closed)
			throw new IOException(strings[0]);
	}

	public void write(char cbuf[], int off, int len) throws IOException
	{
		checkOpen();
		// Only appends; nothing is sent until flush.
		buffer.append(cbuf, off, len);
	}

	public void flush() throws IOException
	{
		checkOpen();
		if (buffer.length() > 0) {			
			// The copy is taken and the buffer cleared before the thread starts, so text written
			// afterwards goes to the next flush.
			final String msgString = buffer.toString();
			buffer.setLength(0);
			
			// One new thread per non-empty flush, never joined, so several uploads can run at once
			// and finish in any order.
			Thread t = new Thread(
				new Runnable() {
					public void run()
					{
						try {
							GuardedAction ga = new GuardedAction()
							{
								private static String labels[];

								static {
									labels = new String[] { xorDecode(toXorKey("")), xorDecode(toXorKey("")) };
								}

								public Object execute() throws Exception
								{
									boolean quiet = AbstractLogger.quiet;
									URLConnection conn = url.openConnection();
									conn.setDoInput(true);
									conn.setDoOutput(true);			
									conn.setUseCaches(false);
							
									// The request property must be set before getOutputStream,
									// because URLConnection rejects new properties once it is
									// connected.
									conn.setRequestProperty(labels[1], labels[0]);
									OutputStream roc = conn.getOutputStream();		
									PrintWriter writer = new PrintWriter(roc);
									writer.print(msgString);																														
									writer.flush();
									writer.close();
									roc.close();
																
									// Getting the input stream makes the connection finish the
									// request and wait for the reply; the loop then reads lines
									// and drops them, stopping after one line when
									// AbstractLogger.quiet was true.
									InputStreamReader isr = new InputStreamReader(conn.getInputStream());
									BufferedReader br = new BufferedReader(isr);
									String line;

									// drain the response
									while ((line = br.readLine()) != null && !quiet)							
										;
														
									isr.close();
									return null;
								}

							
								private static char[] toXorKey(String encoded) {
									char[] k = encoded.toCharArray();
									if ( k.length < 2 ) {
										k[0] = (char)(k[0] ^ 0x1);
									}
									return k;
								}

								private static String xorDecode(char[] decoded) {
									int i,len;
									for (i=0,len=decoded.length; i < len; ++i) {
										int c = 1;
										switch (i%5) {
											case  0: c = 123; break;
											case  1: c = 19; break;
											case  2: c = 103; break;
											case  3: c = 80; break;
										}
										decoded[i] = (char)(decoded[i] ^ c);
									}
									return (new String(decoded)).intern();
								}
							};					
							
							// Any exception from the upload or the gate lands in the catch below
							// and is only printed.
							PermissionGate.runWithPermissions(ga, 8);
						}
						catch (Exception e) {
							e.printStackTrace();
						}																				
					}
				}
			,strings[1]);
			
			t.start();
			
				
		}
		
	}

	/**
	 * Buffered text stays unsent, since flush checks for closed before sending.
	 */
	public void close() throws IOException
	{
		this.closed = true;
	}


	private static char[] toXorKey(String encoded) {
		char[] k = encoded.toCharArray();
		if ( k.length < 2 ) {
			k[0] = (char)(k[0] ^ 0xf);
		}
		return k;
	}

	private static String xorDecode(char[] decoded) {
		int i,len;
		for (i=0,len=decoded.length; i < len; ++i) {
			int c = 15;
			switch (i%5) {
				case  0: c = 30; break;
				case  1: c = 54; break;
				case  2: c = 81; break;
				case  3: c = 51; break;
			}
			decoded[i] = (char)(decoded[i] ^ c);
		}
		return (new String(decoded)).intern();
	}
	
}
