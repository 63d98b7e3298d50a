/*
 * Drains the shared queue on its own thread, rendering each Envelope to a string and handing it to
 * the envelope's connection: a SocketConnection gets the string enqueued, and any other connection
 * is cast to NioConnection and sent the bytes in the charset named by encodedStrings[3]. An
 * interrupt while waiting on the queue ends the thread; other failures close the affected
 * connection and the loop goes on.
 */
package com.welrelor.freedom.server;

import com.welrelor.util.AbstractLogger;

import java.io.IOException;

public class ResponseWriter implements Runnable {
	com.welrelor.oldutil.SyncQueue queue;
	private static String[] encodedStrings = { fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")) };

	public ResponseWriter(com.welrelor.oldutil.SyncQueue queue) {
		this.queue = queue;
	}

	public void run() {
		Connection2 context = null;

		while (true) {
			try {
				// Reset each pass so a failure before getContext never closes the previous
				// envelope's connection.
				context = null;

				com.welrelor.freedom.attributes.Envelope e;
				try {
					e = (com.welrelor.freedom.attributes.Envelope) queue.take();
				} catch (InterruptedException ex) {
					AbstractLogger.getInstance().logMessageAt(16, encodedStrings[0]);
					return;
				}

				context = e.getContext();
				String data = e.toString();

				if (AbstractLogger.getInstance().isLoggable(16)) {
					AbstractLogger.getInstance().logMessageAt(16,
							encodedStrings[1] + context.getDomain() + encodedStrings[2] + data);
				}

				if (context instanceof SocketConnection) {
					((SocketConnection) context).enqueue(data);
				} else {
					((NioConnection) context).send(data.getBytes(encodedStrings[3]));
				}
			} catch (IOException ex) {
				if (context != null) {
					int state = context.getState();
					// In states 1 and 5 an I/O error is ignored without logging or closing; any
					// other state logs it and closes the connection.
					if (state != 1 && state != 5) {
						AbstractLogger.getInstance().logErrorAt(16, ex);
						try {
							context.close4();
						} catch (Exception ex2) {
						}
					}
				}
			} catch (Throwable ex) {
				AbstractLogger.getInstance().logErrorAt(0, ex);
				if (context != null) {
					try {
						context.close4();
					} catch (Exception ex2) {
					}
				}
			}
		}
	}

	private static char[] toXorChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] = (char) (chars[0] ^ 0x2a);
		}
		return chars;
	}

	private static String fromXorChars(char[] chars) {
		char m;
		char[] buffer = chars;
		for (int i = 0, l = chars.length; i < l; i++) {
			switch (i % 5) {
			case 0:
				m = 0x5e;
				break;
			case 1:
				m = 0x33;
				break;
			case 2:
				m = 0x7d;
				break;
			case 3:
				m = 0x59;
				break;
			default:
				m = 0x2a;
			}
			buffer[i] = (char) (buffer[i] ^ m);
		}
		return new String(buffer).intern();
	}
}
