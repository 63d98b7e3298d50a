/*
 * Runs a background thread that, every two minutes, asks the message store to move files from area
 * 2 to area 1, passing a cutoff of the current time minus a configured interval. The interval is
 * read once at construction, in seconds, and is kept in milliseconds.
 */
package com.welrelor.mail.delivery;

import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TypedProperties;

class StatsReporter extends Pop3Worker {

	private long intervalMillis;

	StatsReporter(MailServer host, TypedProperties settings)
			throws Exception {
		super(host, settings);

		this.loadInterval(settings);
	}

	/**
	 * Load this reporter's time interval setting.
	 */
	void loadInterval(TypedProperties settings)
	throws Exception
	{
		// The default of 4*3600 seconds gives 14,400,000 milliseconds.
		this.intervalMillis = (long)(settings.getIntDefault(strings[0], 4*3600) * 1000);
	}

	/**
	 * Get a name for this thread (for debugging)
	 */
	@Override
	public String threadName()
	{
		return strings[2];
	}

	/**
	 * The threads main run loop
	 */
	public void run()
	{
		long mtime;

		for(;;)
		{
			// The sleep comes first, so the first pass runs two minutes after the thread starts.
			try
			{
				// Check every 120 seconds
				Thread.sleep(120*1000);

				// With the default interval, the cutoff is four hours before now.
				mtime = System.currentTimeMillis() - this.intervalMillis;
				this.settings.messageStore.moveFilesTo(2, 1, mtime);
			}
			catch (Throwable ex)
			{
				// Any failure is logged and the loop goes on to the next pass.
				AbstractLogger.getInstance().logErrorMessageAt(
					0, strings[1], ex);
			}
		}
	}

	private static char[] decodeChars
		(String encoded) {
		char[] tab = encoded.toCharArray();
		if (tab.length < 2) {
			tab[0] ^= 'H';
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
				case 0: prime = '|'; break;
				case 1: prime = 'g'; break;
				case 2: prime = 'i'; break;
				case 3: prime = ']'; break;
				default: prime = 'H'; break;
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
	};
}
