/*
 * Gives each stream-based connection its own BlockingObjectQueue and a daemon WriterThread that
 * drains it. writeMessage renders a message to text and queues it. The thread takes each String,
 * writes and flushes it through the subclass's getWriter, and logs it when level 16 is enabled.
 * closeChannel queues the connection object itself, and the first non-String the thread takes
 * makes it log and exit, so text queued after that marker is never written.
 */
package com.welrelor.freedom.server;

import com.welrelor.freedom.packet.Documented;
import com.welrelor.oldutil.BlockingObjectQueue;
import com.welrelor.util.AbstractLogger;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

public abstract class StreamConnection 
extends Connection2 
{
	AbstractLogger log = AbstractLogger.getInstance();

	/**
	 * The connection's hashCode is appended to this prefix to name each writer thread.
	 */
	private static String threadNamePrefix = decode(prepare(""));

	WriterThread writerThread;

	public StreamConnection() throws Exception {
		this.startWriter();
	}

	private void startWriter() {
		// Runs inside the constructor, before subclass constructors. The thread blocks in take
		// until something is queued, so it does not reach getWriter before then.
		Thread thread = new WriterThread(this, StreamConnection.threadNamePrefix + this.hashCode());
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Called from Connection2's field initializer, so each stream connection gets its own queue.
	 */
	protected BlockingObjectQueue createQueue() {
		return new BlockingObjectQueue();
	}

	protected void closeChannel() 
	throws IOException 
	{
		// Queues the connection itself so the writer thread stops.
		this.queue.put((Object)this);
	}

	public abstract Writer getWriter() throws IOException;

	public abstract Reader getReader() throws IOException;

	/**
	 * Text is written in the order it was queued.
	 */
	public void writeText(String string) {
		this.queue.put((Object)string);
	}

	/**
	 * Renders to a String because the writer thread writes only Strings; any other queued object
	 * stops it.
	 */
	public void writeMessage(Documented message) {
		this.writeText(message.toString());
	}

	private static char[] prepare(String string) {
		char[] chars = string.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 6;
		}
		return chars;
	}

	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0: {
					key = 52;
					break;
				}
				case 1: {
					key = 21;
					break;
				}
				case 2: {
					key = 25;
					break;
				}
				case 3: {
					key = 53;
					break;
				}
				default: {
					key = 6;
					break;
				}
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Static nested thread bound to one connection, reading that connection's queue and log fields
	 * directly.
	 */
	private static class WriterThread 
	extends Thread 
	{
		private static String[] strings = { decode(prepare("")), decode(prepare("")), decode(prepare("")) };

		private final StreamConnection connection;

		WriterThread(StreamConnection connection, String string) {
			super(string);
			this.connection = connection;
		}

		public void run() {
			int flag = Connection2.debugFlag;
			// After an I/O error or another failure, close2 has been attempted and the loop goes
			// back to take. The thread keeps running until it takes the stop marker that
			// closeChannel queued.
			while (true) {
				try {
					do {
						Object message = this.connection.queue.take();
						// The stop marker is the connection object itself, and any non-String ends
						// the thread.
						if (!(message instanceof String)) {
							break;
						}
						String string = (String)message;
						Writer writer = this.connection.getWriter();
						writer.write(string);
						writer.flush();
						// Checked first so the log line is built only when level 16 is enabled.
						if (this.connection.log.isLoggable(16)) {
							this.connection.log.logMessage(16, strings[1] + this.connection.getUserName() + strings[0] + string);
						}
					} while (flag == 0);
					AbstractLogger.getInstance().logMessage(16, this.getName() + strings[2]);
					return;
				}
				catch (IOException e) {
					// States 1 and 5 mean a close is already under way, so the failure is expected
					// and is not logged.
					int state = this.connection.getState();
					if (state != 1 && state != 5) {
						AbstractLogger.getInstance().logException(16, e);
						try {
							this.connection.close2();
						}
						catch (Exception exception) {}
					}
				}
				catch (Throwable t) {
					AbstractLogger.getInstance().logException(0, t);
					try {
						this.connection.close2();
					}
					catch (Exception exception) {}
				}
			}
		}

		private static char[] prepare(String string) {
			char[] chars = string.toCharArray();
			if (chars.length < 2) {
				chars[0] ^= 0x7f;
			}
			return chars;
		}

		/**
		 * XORs each char in place with a key chosen by its index modulo 5, then interns the
		 * resulting string.
		 */
		private static String decode(char[] chars) {
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
					case 0: {
						key = 23;
						break;
					}
					case 1: {
						key = 79;
						break;
					}
					case 2: {
						key = 53;
						break;
					}
					case 3: {
						key = 102;
						break;
					}
					default: {
						key = 127;
						break;
					}
				}
				chars[i] = (char)(chars[i] ^ key);
			}
			return new String(chars).intern();
		}

	}

}
