package com.welrelor.mail.delivery;

import com.welrelor.util.Log;
import com.welrelor.util.Semaphor;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

/**
 * Handler for TLS handshake completion events.
 * The handler logs, which cipher suite was used,
 * and signals another thread about the completion.
 */
class TlsHandshakeLogger implements HandshakeCompletedListener {

	/** Signal me, when the handshake is complete. */
	private Semaphor semaphore;
	
	TlsHandshakeLogger(Semaphor semaphore) {
		this.semaphore = semaphore;
	}

	/**
	 * handshakeCompleted
	 *
	 * @see javax.net.ssl.HandshakeCompletedListener#handshakeCompleted(HandshakeCompletedEvent)
	 */
	@Override
	public void handshakeCompleted(HandshakeCompletedEvent event)
	{
		Log.logLevel(150,
			strings + event.getCipherSuite() + "");

		this.semaphore.setGreen();
	}

	private static char[] decodeChars
		(String encoded) {
		char[] tab = encoded.toCharArray();
		if (tab.length < 2) {
			tab[0] ^= 'g';
		}
		return tab;
	}

	// Undoes the XOR masking of the string constant.
	private static String decode(
		char[] tab)
	{
		for (int i = 0, prime = 0;
			(i < tab.length);
			i++)
		{
			switch (i % 5) {
				case 0: prime = 125; break;
				case 1: prime = 56; break;
				case 2: prime = 44; break;
				case 3: prime = 91; break;
				default: prime = 'g'; break;
			}
			tab[i] = (char)(tab[i] ^ prime);
		}
		return
			((new String(tab)).intern());
	}

	private static String strings =
		decode(decodeChars(""));
}
