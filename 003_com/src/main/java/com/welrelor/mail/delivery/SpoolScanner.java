package com.welrelor.mail.delivery;

import com.welrelor.mail.MailQueue;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.AddressFilter;
import com.welrelor.util.HostMatcher;
import com.welrelor.util.TypedProperties;

import java.io.File;

class SpoolScanner extends Pop3Worker {
	MailQueue mailQueue;
	
	boolean filterEnabled;

	String filterHost;

	int filterPort;

	AddressFilter filterExemptions;

	private static final int MAX_PER_SCAN = 3000;

	SpoolScanner(MailQueue mailQueue, 
			MailServer host, TypedProperties settings) throws Exception {
		super(host, settings);

		this.mailQueue=mailQueue;
		
		/*
		 * The spool settings are only read when spooling is enabled.
		 */
		this.filterEnabled = settings.isTrueOrDefault(strings[2],false);
		
		if (this.filterEnabled)
		{
			this.filterHost = settings.getString(strings[1]);

			this.filterPort = settings.getIntDefault(strings[3], 10025);

			/* Address filter for using the spool directory */
			this.filterExemptions = new HostMatcher(settings
					.getString(strings[0]));
		}
	}

	/** Waits until the queued spool files have been taken. */
	void flush() {
		this.mailQueue.flush();
	}

	/** Thread name for debugging */
	@Override
	public String
		threadName() {
		return
			(strings[4]);
	}

	/** The threads main run loop */
	public void
		run() {
		// When set, only one file is queued per scan.
		boolean breaker = MailServer.breakLoops;

		try {
			this.settings.messageStore.
				moveFilesTo(8, 3, -1L);
		}
		catch (Exception ex) {
			AbstractLogger.getInstance().logErrorAt(0, ex);
		}
		for (;;) {
			try {
				// Scan spool directory for new files.
				int maxLimit = (MAX_PER_SCAN - this.mailQueue.queuedCount());

				if (maxLimit > 0) {
					File[] lists = this.settings.messageStore.listDir(
						3, -1L);

					for (int i = 0;
						((i < lists.length) && (maxLimit > 0));
						i++,maxLimit--) {
						// Claim the file before queueing it.
						File file = this.settings.messageStore.copyIntoDir(
							lists[i], 8);
						SpoolFileSource source = new SpoolFileSource(
							file);

						this.mailQueue.enqueue(source);

						if (breaker) {
							break;
						}
					}
				}
			}
			catch (Throwable ex) {
				AbstractLogger.getInstance().logErrorAt(0, ex);
			}
			try {
				// Check every 60 seconds:
				Thread.sleep(60*1000);
			}
			catch (InterruptedException ex) {
			}
		}
	}

	private static char[] decodeChars
		(String encoded) {
		char[] tab = encoded.toCharArray();
		if (tab.length < 2) {
			tab[0] ^= '\u0015';
		}
		return tab;
	}

	// Undoes the XOR masking of the string table.
	private static String decode(
		char[] tab)
	{
		for (int i = 0, prime = 0;
			(i < tab.length);
			i++)
		{
			switch (i % 5) {
				case 0: prime = 'Y'; break;
				case 1: prime = 'C'; break;
				case 2: prime = '5'; break;
				case 3: prime = '\u0014'; break;
				default: prime = '\u0015'; break;
			}
			tab[i] = (char)(tab[i] ^ prime);
		}
		return
			((new String(tab)).intern());
	}

	private static String[] strings =
	{
		/* 0 */ decode(decodeChars("")),
		/* 1 */ decode(decodeChars("")),
		/* 2 */ decode(decodeChars("")),
		/* 3 */ decode(decodeChars("")),
		/* 4 */ decode(decodeChars(""))
	};
}
