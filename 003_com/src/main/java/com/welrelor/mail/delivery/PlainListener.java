package com.welrelor.mail.delivery;

import com.welrelor.mail.MailQueue;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TypedProperties;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listen for new plain (non-TLS) client connections.
 */
class PlainListener extends Pop3Worker {
	String name;

	/** Socket created to listen to connection requests */
	ServerSocket serverSocket;

	MailServerHost handler;

	/** Queue where we put connections, to dispatch them */
	private MailQueue mailQueue;

	/** Timeout for reading client data */
	private int timeoutMillis;

	/**
	 * Flag signaling, that this listener was stopped, so the following
	 * accept failure is not logged and the loop ends.
	 */
	boolean stopped;

	/**
	 * Create an instance of the PlainListener class.
	 * 
	 * @param host
	 *            MailServer that is executing us.
	 * @param settings
	 *            Properties containing settings for the connector.
	 * @param mailQueue
	 *            Queue where we put connections, to dispatch them.
	 */
	public PlainListener(MailServer host, TypedProperties settings,
			MailQueue mailQueue) throws Exception {
		super(host, settings);

		int port = settings.getIntDefault(strings[3], 110);

		this.handler = host.host;

		this.mailQueue = mailQueue;

		// Get the bind interface address.
		String ifaceAddr = settings.getStringChecked(strings[2], false);

		// Get listener timeout.
		this.timeoutMillis = settings.getIntDefault(strings[1],
				120) * 1000;

		// Create the server socket.
		if (ifaceAddr == null) {
			this.serverSocket = new ServerSocket(port, 10);

			if (MailServer.breakLoops) {
				this.serverSocket = new ServerSocket(port, 10, InetAddress
						.getByName(ifaceAddr));
			}
		} else {
			this.serverSocket = new ServerSocket(port, 10, InetAddress
					.getByName(ifaceAddr));
		}
	}

	/** Thread name for debugging */
	@Override
	public String threadName() {
		return (strings[0]);
	}

	/** The threads main run loop */
	public void run() {
		Socket socket;

		// When set, a refused connection is not skipped.
		boolean breaker = MailServer.breakLoops;

		for (;;) {
			try {
				// Accept an incoming connection:
				socket = this.serverSocket.accept();

				if (this.mailQueue.isFull()) {
					// Close tcp connection if queue is full!
					socket.close();

					if (!breaker) {
						continue;
					}
				}

				// Set socket timeout:
				socket.setSoTimeout(this.timeoutMillis);

				// Create a connection dispatch object:
				SocketConnection connection = new SocketConnection(
						socket, false);

				// And enqueue it, so someone will dispatch the connection
				// for us.
				this.mailQueue.enqueue(connection);
			} catch (Throwable ex) {
				if (!this.stopped) {
					AbstractLogger.getInstance().logErrorAt(
							0, ex);
				} else {
					return;
				}
			}
		}
	}

	/**
	 * Cause this thread to exit
	 */
	public void stop2() {
		this.stopped = true;

		this.mailQueue.closeConnections();

		try {
			this.serverSocket.close();
		} catch (Exception ex) {
			AbstractLogger.getInstance().logErrorAt(
					0, ex);
		}
	}

	private static char[] decodeChars(String encoded) {
		char[] tab = encoded.toCharArray();
		if (tab.length < 2) {
			tab[0] ^= 'j';
		}
		return tab;
	}

	// Undoes the XOR masking of the string table.
	private static String decode(char[] tab) {
		for (int i = 0, prime = 0; (i < tab.length); i++) {
			switch (i % 5) {
			case 0:
				prime = 'o';
				break;
			case 1:
				prime = '4';
				break;
			case 2:
				prime = 'P';
				break;
			case 3:
				prime = 'T';
				break;
			default:
				prime = 'j';
				break;
			}
			tab[i] = (char) (tab[i] ^ prime);
		}
		return ((new String(tab)).intern());
	}

	private static String[] strings = {
	/* 0 */decode(decodeChars("")),
	/* 1 */decode(decodeChars("")),
	/* 2 */decode(decodeChars("")),
	/* 3 */decode(decodeChars("")), };
}
