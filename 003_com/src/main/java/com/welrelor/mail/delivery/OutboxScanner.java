package com.welrelor.mail.delivery;

import com.welrelor.mail.MailQueue;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TypedProperties;

import java.io.File;

class OutboxScanner extends Pop3Worker {
	MailQueue mailQueue;
	
	static boolean enabled;

	private static final int MAX_PER_SCAN = 2000;

	OutboxScanner(MailQueue mailQueue, MailServer host, TypedProperties settings)
			throws Exception {
		super(host, settings);

		this.enabled = settings.isTrueOrDefault(strings[0],
				false);

		this.mailQueue=mailQueue;
	}

	/**
	 * Get a name for this thread (for debugging)
	 */
	@Override
	public String threadName() {
		return strings[1];
	}

	/**
	 * The threads main run loop
	 */
	public void run() {
		// When set, only one file is queued per scan.
		boolean breaker = MailServer.breakLoops;

		try {
			this.settings.messageStore.moveFilesTo(6,
					0, -1L);
		} catch (Exception ex) {
			AbstractLogger.getInstance().logErrorAt(
					0, ex);
		}
		for (;;) {
			int maxLimit;

			try {
				// Scan out directory for new files
				maxLimit = MAX_PER_SCAN - this.mailQueue.queuedCount();

				if (maxLimit > 0) {
					File[] lists = this.settings.messageStore.listDir(
							0, -1L);

					for (int i = 0; ((i < lists.length) && (maxLimit > 0)); i++, maxLimit--) {
						File file = this.settings.messageStore.copyIntoDir(
								lists[i], 6);
						TempFileSource source = new TempFileSource(file);

						this.mailQueue.enqueue(source);

						if (breaker) {
							break;
						}
					}
				}
			} catch (Throwable ex) {
				AbstractLogger.getInstance().logErrorAt(
						0, ex);
			}

			try {
				// Check every 60 seconds:
				Thread.sleep(60 * 1000);
			} catch (InterruptedException ex) {
			}
		}
	}

	private static char[] decodeChars(String encoded) {
		char[] tab = encoded.toCharArray();
		if (tab.length < 2) {
			tab[0] ^= '\u0001';
		}
		return tab;
	}

	// Undoes the XOR masking of the string table.
	private static String decode(char[] tab) {
		for (int i = 0, prime = 0; (i < tab.length); i++) {
			switch (i % 5) {
			case 0:
				prime = 'O';
				break;
			case 1:
				prime = '.';
				break;
			case 2:
				prime = '\u000e';
				break;
			case 3:
				prime = 'e';
				break;
			default:
				prime = '\u0001';
				break;
			}
			tab[i] = (char) (tab[i] ^ prime);
		}
		return ((new String(tab)).intern());
	}

	private static String[] strings = {
	/* 0 */decode(decodeChars("")),
	/* 1 */decode(decodeChars("")), };
}
