package com.welrelor.mail.delivery;

import com.welrelor.mail.MailQueue;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.SslUtil;
import com.welrelor.util.TypedProperties;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocket;

/**
 * Listen for new TLS client connections.
 */
class TlsListener extends Pop3Worker {

	String name;

	/** Socket created to listen to connection requests */
	ServerSocket serverSocket;

	MailServerHost handler;

	/** Queue where we put connections, to dispatch them */
	private MailQueue mailQueue;

	/**
	 * Flag signaling, that this listener was stopped, so the following
	 * accept failure is not logged and the loop ends.
	 */
	boolean stopped;

	/**
	 * Create an instance of the TlsListener class.
	 * 
	 * @param host
	 *            MailServer that is executing us.
	 * @param settings
	 *            Properties containing settings for the connector.
	 * @param mailQueue
	 *            Queue where we put connections, to dispatch them.
	 */
	public TlsListener(MailServer host, TypedProperties settings,
			MailQueue mailQueue) throws Exception {
		super(host, settings);

		int port = settings.getIntDefault(strings[6], 995);

		this.handler = host.host;

		this.mailQueue = mailQueue;

		/*
		 * Read the key from a key store, so we can establish a secure
		 * connection:
		 */
		String keyStore = settings.getString(strings[5]);
		InputStream keyStream = new FileInputStream(keyStore);
		if (keyStream == null) {
			throw new Exception(strings[2]
					+ keyStore);
		}

		String keyPassword = settings
				.getStringDefault(strings[1], strings[3]);
		ServerSocketFactory sf = SslUtil.createServerSocketFactory(
				keyStream, keyPassword);
		String ifaceAddr = settings.getStringChecked(strings[4], false);

		// Create the server socket.
		if (ifaceAddr == null) {
			this.serverSocket = sf.createServerSocket(port);

			if (MailServer.breakLoops) {
				this.serverSocket = sf.createServerSocket(port, 10, InetAddress
						.getByName(ifaceAddr));
			}
		} else {
			this.serverSocket = sf.createServerSocket(port, 10, InetAddress
					.getByName(ifaceAddr));
		}

		/**
		 * Restrict the cipher suites offered by the server socket.
		 */
		SslUtil.restrictCipherSuites((SSLServerSocket) this.serverSocket);

		// Done using the key stream.
		keyStream.close();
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
				socket.setSoTimeout(2 * 60 * 1000);

				// Create a connection dispatch object:
				SocketConnection connection = new SocketConnection(
						socket, true);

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
	public void stop3() {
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
			tab[0] ^= 7;
		}
		return tab;
	}

	// Undoes the XOR masking of the string table.
	private static String decode(char[] tab) {
		for (int i = 0, prime = 0; (i < tab.length); i++) {
			switch (i % 5) {
			case 0:
				prime = 52;
				break;
			case 1:
				prime = 115;
				break;
			case 2:
				prime = 125;
				break;
			case 3:
				prime = 9;
				break;
			default:
				prime = 7;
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
	/* 3 */decode(decodeChars("")),
	/* 4 */decode(decodeChars("")),
	/* 5 */decode(decodeChars("")),
	/* 6 */decode(decodeChars("")), };
}
