/*
 * Background service that sets up the outbound SMTP and fax settings and, about once a minute,
 * moves queued spool files to retry and hands each one to a DeliveryPool. The worker count comes
 * from the remoteDeliveryThreads setting. Stopping shuts down only the pool.
 */
package com.welrelor.mail.daemon;

import com.welrelor.mail.WorkerPool;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.IpAddresses;
import com.welrelor.util.LeveledLogger;

import java.io.File;

class DeliveryService extends ServiceThread {
	String forwardHost;
	int forwardPort;
	String forwardUsername;
	String forwardPassword;
	boolean faxOnlyLocal = true;
	String faxDomain;
	String faxCommand;
	/**
	 * Static, so the interfaces chosen by the most recently built service apply to all users of
	 * this field.
	 */
	static String bindAddresses[];
	private WorkerPool pool;

	public String threadName() {
		return "MailServer-Delivery";
	}

	DeliveryService(MailServer spool, ConfigProperties settings)
			throws Exception {
		super(spool, settings);
		final String b = settings.getRawString("SMTPBindInterface", false);
		// With no SMTPBindInterface configured, every local address is used; otherwise only the
		// one named.
		if (b == null) {
			bindAddresses = IpAddresses.getLocalAddresses();
		} else {
			bindAddresses = new String[] { b };
		}
		loadConfig(settings);
		pool = new DeliveryPool("DeliveryDaemon",
				settings.getInt("remoteDeliveryThreads"));
	}

	void loadConfig(ConfigProperties settings) throws Exception {
		// The setting is in seconds and is stored as milliseconds text, so 60 becomes "60000".
		OutboundDelivery.smtpTimeout = Long.toString(settings
				.getLong("remoteDeliveryTimeout") * 1000);
		OutboundDelivery.maxRetries = settings.getInt(
				"remoteDeliveryRetryMaxCycles", 5);
		forwardHost = settings.getRawString("SMTPForwardHost", false);
		forwardPort = settings.getInt("SMTPForwardPort", 25);
		forwardUsername = settings.getRawString("SMTPForwardUsername", false);
		forwardPassword = settings.getRawString("SMTPForwardPassword",
				forwardUsername != null);
		// Fax settings are read only when Fax.Enable is true; the domain defaults to ".fax" and is
		// lowercased for matching.
		if (settings.getBooleanDefault("Fax.Enable", false) == true) {
			faxDomain = settings.getString("Fax.Domain", ".fax").toLowerCase();
			faxOnlyLocal = settings.getBooleanDefault(
					"Fax.OnlyFromLocalhost", true);

			faxCommand = settings.getRawString("Fax.Command", true);
		}
	}

	public void run() {
		try {
			spool.queueStore.moveOlderFiles(7, 1, -1l);
		} catch (Exception e) {
			LeveledLogger.getInstance().log(0, e);
		}
		// Errors in one scan are logged and scanning goes on; an interrupt such as wakeUp only
		// ends the 60 s sleep early and starts a new scan.
		for (;;) {
			try {
				File[] files = spool.queueStore.listFilesOlderThan(1, -1l);
				for (int t = 0; t < files.length; t++) {
					final File f = spool.queueStore.moveToRetry(files[t], 7);
					final SpoolFile2 x = new SpoolFile2(f);
					pool.submit(x);
				}
			} catch (Throwable t) {
				LeveledLogger.getInstance().log(0, t);
			}
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e2) {
			}

		}
	}

	public void stop() {
		// Uses the pool's default 2000 ms wait and leaves the scanning loop itself running.
		pool.shutdown();
	}
}
