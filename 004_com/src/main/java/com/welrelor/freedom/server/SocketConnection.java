/*
 * Runs a StreamConnection over a blocking java.net.Socket. The constructor wraps the socket's
 * streams in a buffered writer and a reader that share one fixed character encoding. The inherited
 * writer thread takes queued text and writes it through getWriter. closeChannel first queues the
 * stop marker through the superclass and then closes the socket.
 */
package com.welrelor.freedom.server;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;

public class SocketConnection 
extends StreamConnection 
{

	Socket socket;

	Writer writer;

	Reader reader;

	private String remoteAddress;

	/**
	 * Charset name used by both the reader and the writer.
	 */
	private static String encoding = decode(prepare(""));

	public SocketConnection(Socket connection) 
	throws Exception 
	{
		this.socket = connection;
		this.remoteAddress = connection.getInetAddress().getHostAddress();
		// The superclass constructor starts the writer thread before these fields are set. That
		// thread calls getWriter only after taking queued text, and nothing can be queued before
		// this constructor finishes.
		this.writer = new BufferedWriter(new OutputStreamWriter(this.socket.getOutputStream(), SocketConnection.encoding));
		this.reader = new InputStreamReader(this.socket.getInputStream(), SocketConnection.encoding);
	}

	protected void closeChannel() 
	throws IOException 
	{
		super.closeChannel();
		// The stop marker is queued before the socket closes. A write already in progress then
		// fails with an IOException, which the writer thread does not log in states 1 and 5.
		this.socket.close();
	}

	public Writer getWriter() 
	throws IOException 
	{
		return this.writer;
	}

	public Reader getReader() 
	throws IOException 
	{
		return this.reader;
	}

	public String getRemoteAddress() {
		return this.remoteAddress;
	}

	private static char[] prepare(String string) {
		char[] chars = string.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x66;
		}
		return chars;
	}

	/**
	 * XORs each char in place with a key chosen by its index modulo 5, then interns the resulting
	 * string.
	 */
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0: {
					key = 105;
					break;
				}
				case 1: {
					key = 118;
					break;
				}
				case 2: {
					key = 86;
					break;
				}
				case 3: {
					key = 11;
					break;
				}
				default: {
					key = 102;
					break;
				}
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
