/*
 * Sends queued mail files to an SMTP server from a daemon worker thread, and files failed sends
 * for retry or as finally failed. init reads the SMTP and timing settings from one configuration
 * section, builds the storage directories, and creates a periodic folder copier between directory
 * 1 and directory 0. start clears directory 3 and then starts both threads. For each file in
 * directory 0, the worker reads a header of sender and recipient lines, sends the rest as a
 * MimeMessage, and deletes the file. On failure the file is renamed into directory 1 with a
 * counter, or into directory 2 once the retention count is reached, and the sender may get an
 * error report. The worker thread, the directory config and the key buffer are static, so init
 * must run before start, wakeUp or getSMTPPath.
 */
package com.welrelor.freedom.policy;

import com.welrelor.freedom.cache.ConfigListener;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.cache.Startable;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.MailDatum;
import com.welrelor.freedom.mail.StorageConfig;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.user.UserDomain;
import com.welrelor.mail.FileSegment;
import com.welrelor.mail.PeriodicFolderCopier;
import com.welrelor.util.CountingInputStream;
import com.welrelor.util.FileUtils;
import com.welrelor.util.LogFacade;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TextUtils;
import com.welrelor.util.ThrowingRunnable;
import com.welrelor.util.TypedProperties;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailSpooler implements Runnable, Startable, ConfigListener {

	/**
	 * Built once at class load by the two helpers at the end of the class. Code throughout reads
	 * it by index.
	 */
	private static String[] strings = {
		decodeString(xorChars("")), 
		decodeString(xorChars("")), 
		decodeString(xorChars("")), 
		decodeString(xorChars("")), 
		decodeString(xorChars("")), 
		decodeString(xorChars("")), 
		decodeString(xorChars("")), 
		decodeString(xorChars("")), 
		decodeString(xorChars("")), 
		decodeString(xorChars("")), 
		decodeString(xorChars("")), 
		decodeString(xorChars("")), 
		decodeString(xorChars("")), 
		decodeString(xorChars("")), 
		decodeString(xorChars("")), 
		decodeString(xorChars("")), 
		decodeString(xorChars("")), 
		decodeString(xorChars(""))
	};

	private ServerContext serviceContext;
	/**
	 * Static, so a later init replaces it, and wakeUp interrupts whichever thread was created
	 * last.
	 */
	private static Thread workerThread;
	/**
	 * Set by destroy and read by run at the top of each pass.
	 */
	private boolean stopped = false;
	private PeriodicFolderCopier dirWatcher;

	/**
	 * Static so getSMTPPath can reach it without an instance; it stays null until init runs.
	 */
	private static StorageConfig spoolDirs;

	/**
	 * Configured in seconds and kept in milliseconds, for example 30 becomes 30000.
	 */
	private long retryIntervalMs;

	private String smtpHost;
	private int smtpPort;
	private String smtpUser;
	/**
	 * Assigned only when a user is configured; otherwise it keeps whatever value it held before.
	 */
	private String smtpPassword;
	private String localHostName;
	
	/**
	 * Fixed at 64 bytes; LICENSEaddKey writes at licenseKeyPos, and a write past the 64th byte
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static byte[] licenseKey = new byte[64];
	private static int licenseKeyPos;
	
	/**
	 * Public static flag tested in many branches of this class; with its default of false, each
	 * branch takes its ordinary path.
	 */
	public static boolean abortFlag;

	public String getServiceName() {
		return strings[17];
	}

	/**
	 * Creates the worker and the copier but starts neither; registering this object as a listener
	 * lets later configuration changes reach propertiesUpdated.
	 */
	public void init(ServerContext context) throws Exception {
		this.serviceContext = context;

		TypedProperties settings = context.getConfigStore();
		TypedProperties section = settings.subset(strings[13]);
		this.retryIntervalMs = section.getLong(strings[8]) * 1000;
		this.smtpHost = section.getString(strings[9]);
		this.smtpPort = section.getInt(strings[3]);
		this.smtpUser = section.getString(strings[4], false);
		// The password is read only alongside a user name; without one, sending connects without
		// credentials.
		if (smtpUser != null)
			this.smtpPassword = section.getProperty(strings[12]);
		spoolDirs = new StorageConfig(settings, strings[13]);

		long rescanInterval = section.getInt(strings[11]);
		workerThread = new Thread(this, strings[16]);
		workerThread.setDaemon(true);

		dirWatcher = new PeriodicFolderCopier(spoolDirs.getDirPath(1), spoolDirs.getDirPath(0), rescanInterval);
		dirWatcher.setDaemon(true);

		context.addListener(strings[5], strings[7], this);
		// An explicitly configured local host name wins; only when it is absent is the machine's
		// own name looked up.
		this.localHostName = context.getConfigStore().getStringChecked(strings[14], false);
		if (this.localHostName == null) {
			try {
				localHostName = InetAddress.getLocalHost().getHostName();
			} catch (Throwable e) {
				context.getRegistry().log(152, strings[15]);
				// If the lookup throws, the failure is logged and a fixed name from the string
				// table is used, so the host name is never left null.
				localHostName = strings[6];
			}
		}
		context.getRegistry().log(133, strings[10]);
	}

	public void start() {
		/* Empty the rubbish directory before the workers start */
		File rubbishDir = new File(spoolDirs.getDirPath(3));
		if (rubbishDir.exists()) {
			File[] f = rubbishDir.listFiles();
			for (int j = 0; j < f.length; j++) {
				f[j].delete();
				if (com.welrelor.freedom.policy.MailSpooler.abortFlag)
					break;
			}
		}
		// The worker starts before the copier. Both are daemon threads, so neither keeps the JVM
		// alive.
		workerThread.start();
		dirWatcher.start();
	}

	/**
	 * Stops the copier first. Then it raises the stop flag before interrupting, so a worker woken
	 * from its sleep sees the flag and leaves the loop.
	 */
	public void destroy() throws Exception {
		dirWatcher.destroy();
		dirWatcher = null;
		stopped = true;
		workerThread.interrupt();
		serviceContext.getRegistry().log(133, strings[0]);
	}

	/**
	 * Cuts the worker's sleep short so newly queued files are sent without waiting out
	 * retryIntervalMs; it always returns true.
	 */
	public static boolean wakeUp() throws Exception {
		if (workerThread.isAlive()) {
			workerThread.interrupt();
		}
		return true;
	}

	/* Sends every queued file; sleeps only when nothing was found or sending failed. */
	public void run() {
		while (!stopped) {
			try {
				// Only plain files are queued mail; subdirectories are skipped.
				File[] files = spoolDirs.ensureDir(0).listFiles(new FileFilter() {
					public boolean accept(File f) {
						return !f.isDirectory();
					}
				});

				boolean sent = false;
				if (files != null && files.length > 0) {
					for (int i = 0; i < files.length; i++) {
						// sendFile catches every Throwable itself, so one bad file never stops the
						// rest of the batch.
						QueuedMail email = new QueuedMail(files[i]);
						email.sendFile();
						email = null;
						sent = true;
						if (com.welrelor.freedom.policy.MailSpooler.abortFlag)
							break;
					}
				}
				// After a pass that found files, the loop rescans at once, without sleeping, so a
				// backlog drains as fast as sending allows.
				if (sent && !com.welrelor.freedom.policy.MailSpooler.abortFlag) {
					continue;
				}

				// An interrupt from wakeUp or destroy only ends the sleep; the loop then rechecks
				// the stop flag and rescans.
				try {
					Thread.sleep(retryIntervalMs);
				} catch (InterruptedException e) {
				}
			} catch (Throwable t) {
				// Errors outside the per-file sends, such as listing the directory, are logged and
				// followed by a full sleep so the loop does not spin.
				serviceContext.getRegistry().logMessageException(0, strings[1], t);
				try {
					Thread.sleep(retryIntervalMs);
				} catch (InterruptedException e) {
				}
				if (com.welrelor.freedom.policy.MailSpooler.abortFlag)
					break;
			}
		}
	}

	/**
	 * Handles one spool file and reads the enclosing spooler's SMTP fields at send time; it has
	 * its own string table.
	 */
	private class QueuedMail {

		private static String[] strings = {
			decodeString(xorChars("")), 
			decodeString(xorChars("")), 
			decodeString(xorChars("")), 
			decodeString(xorChars("")), 
			decodeString(xorChars("")), 
			decodeString(xorChars("")), 
			decodeString(xorChars("")), 
			decodeString(xorChars("")), 
			decodeString(xorChars("")), 
			decodeString(xorChars("")), 
			decodeString(xorChars("")), 
			decodeString(xorChars("")), 
			decodeString(xorChars("")), 
			decodeString(xorChars("")), 
			decodeString(xorChars("")), 
			decodeString(xorChars("")), 
			decodeString(xorChars("")), 
			decodeString(xorChars("")), 
			decodeString(xorChars("")), 
			decodeString(xorChars("")), 
			decodeString(xorChars("")), 
			decodeString(xorChars("")), 
			decodeString(xorChars("")), 
			decodeString(xorChars("")), 
			decodeString(xorChars("")), 
			decodeString(xorChars("")), 
			decodeString(xorChars("")), 
			decodeString(xorChars("")), 
			decodeString(xorChars("")), 
			decodeString(xorChars("")), 
			decodeString(xorChars("")), 
			decodeString(xorChars("")), 
			decodeString(xorChars("")), 
			decodeString(xorChars(""))};

		Address[] recipients;
		private File file;
		private String subject;
		private long timestamp;

		QueuedMail(File f) throws Exception {
			this.file = f;
		}

		/**
		 * The file starts with an optional numeric key line, then the sender line, then recipient
		 * lines that begin with a fixed prefix; whatever follows is handed to the message.
		 */
		void sendFile() {

			Transport transport = null;
			InputStream in = null;
			CountingInputStream ci = null;
			FileSegment segment = null;
			String from = null;
			try {
				LogFacade.log(152, strings[17] + file.getAbsolutePath() + strings[16]);

				in = new FileInputStream(file);
				ci = new CountingInputStream(in);
				DataInputStream data = new DataInputStream(ci);
				long mailKey = 0;

				// An empty file makes readLine return null, and the NullPointerException that
				// follows goes through the failure path like any other send error.
				String line = data.readLine();

				/* The first line holds a numeric sender key unless it already holds the sender address. */
				if (line.indexOf('@') == -1) {
					// A first line with neither '@' nor a valid number throws
					// NumberFormatException and is treated as a failed send.
					mailKey = Long.parseLong(line);
					line = data.readLine();
				}

				from = line;
				line = data.readLine();
				ArrayList to = new ArrayList(1);
				// The first line without the prefix ends the recipient list; it has already been
				// read through ci and so counts toward the header.
				while (line.startsWith(strings[27])) {
					line = line.substring(8, line.length());
					if (line.charAt(0) == '<')
						line = line.substring(1, line.length() - 1);
					to.add(new InternetAddress(line));
					line = data.readLine();
				}
				// With no recipient lines the array is empty and the send is attempted anyway.
				recipients = (Address[]) to.toArray(new Address[to.size()]);

				Properties props = new Properties();
				props.put(strings[14], strings[15]);

				props.put(strings[29], strings[12]);

				/* Local host name, taken from the configuration or looked up in init(). */
				props.put(strings[24], localHostName);

				props.put(strings[22], from);

				Session session;
				if (smtpUser != null) {
					props.put(strings[19], strings[20]);
					props.put(strings[18], strings[20]);
					if (com.welrelor.freedom.policy.MailSpooler.abortFlag)
						props.put(strings[18], strings[15]);
				} else
					props.put(strings[18], strings[15]);

				// With a user configured, the session gets an authenticator that supplies the
				// current user name and password.
				if (smtpUser != null) {
					session = Session.getInstance(props, new SmtpAuthenticator());
					if (com.welrelor.freedom.policy.MailSpooler.abortFlag) {
						session = Session.getInstance(props, null);
					}
				} else
					session = Session.getInstance(props, null);
				if (smtpUser != null) {
					transport = session.getTransport(strings[28]);
					transport.connect(smtpHost, smtpPort, smtpUser, smtpPassword);
				} else {
					// Without a user, the transport is chosen from a URLName built from a table
					// prefix, the host and the port, and it connects without credentials.
					transport = session.getTransport(new URLName(strings[23] + smtpHost + "" + smtpPort));
					transport.connect();
				}

				// ci's count after the header lines is read before the streams close and is passed
				// with the path to FileSegment.
				long size = ci.getCount();

				ci.close();
				in.close();
				segment = new FileSegment(file.getAbsolutePath(), size);

				MimeMessage msg = new MimeMessage(session, segment);
				// Delivery goes to the addresses parsed from the file header, not to any recipient
				// headers inside the message.
				transport.sendMessage(msg, recipients);

				// A failure to close after a successful send is only logged; the file is still
				// treated as sent.
				try {
					if (transport != null) {
						transport.close();
						transport = null;
					}
				} catch (MessagingException me) {
					serviceContext.getRegistry().logException(0, me);
				}

				segment.dispose();

				LogFacade.log(152, strings[21]);

				// If deletion fails, the failure is logged and the file stays in the queue
				// directory.
				if (!FileUtils.deleteWithRetry(file))
					serviceContext.getRegistry().log(0, strings[13] + file.getAbsolutePath());

			} catch (Throwable e) {
				String reason = null;

				// An authentication failure gets a fixed text naming host:port. Any other error
				// uses its message, or its class name when the message is empty, for example
				// java.lang.NullPointerException.
				if (e instanceof AuthenticationFailedException && !com.welrelor.freedom.policy.MailSpooler.abortFlag) {
					reason = strings[30] + smtpHost + ':' + smtpPort + strings[25];
				} else {
					reason = TextUtils.nullToEmpty(e.getMessage());
					if (reason.length() == 0)
						reason = e.getClass().getName();
				}
				serviceContext.getRegistry().logMessageException(151, file.getAbsolutePath() + strings[26] + smtpHost + ':' + smtpPort + " " + reason, e);

				/* Release whatever is still open before the file is moved. */
				try {
					if (transport != null) {
						transport.close();
					}
				} catch (MessagingException e1) {
					serviceContext.getRegistry().logException(0, e1);
				}

				try {
					if (ci != null) {
						ci.close();
					}
				} catch (Exception e1) {
				}

				try {
					if (in != null) {
						in.close();
					}
				} catch (Exception e1) {
				}

				try {
					if (segment != null) {
						segment.dispose();
					}
				} catch (Exception e1) {
				}

				// moveToRetryDir returns true only when the file could not be moved anywhere; the
				// file is then deleted so it does not stay in the queue.
				if (moveToRetryDir(reason)) {
					try {
						file.delete();
					} catch (Exception e1) {
					}
				}
			} finally {
				// Closes the input stream again; closing a FileInputStream that is already closed
				// has no effect.
				if (in != null) {
					try {
						in.close();
					} catch (Exception e1) {
					}
				}

			}
		}

		/**
		 * Reopens the spool file, so callers must call it before the file is renamed. It builds a
		 * report to the sender from the reason and the first lines of the file, then sends it now
		 * or schedules it, depending on the context state.
		 */
		private void queueErrorReport(String reason, boolean tryAgain) {
			FileReader in = null;
			try {
				in = new FileReader(file);
				BufferedReader reader = new BufferedReader(in);
				String from = null;
				String to = null;
				long mailKey = 0;
				String line = reader.readLine();
				/* Same first-line layout as in sendFile(). */
				if (line.indexOf('@') == -1) {
					mailKey = Long.parseLong(line);
					line = reader.readLine();
				}

				from = line;
				int n = from.indexOf('@');
				if (n == -1) {
					to = from;
				} else {
					to = from.substring(0, n);
				}
				MailDatum mail = new MailDatum();

				mail.from = strings[3];
				mail.object = strings[1];
				mail.to = from;

				// tryAgain selects which table text tells the sender whether delivery will be
				// retried.
				StringBuffer message = new StringBuffer(strings[8]);
				message.append(strings[7]);
				if (tryAgain) {
					message.append(strings[10]);
					if (com.welrelor.freedom.policy.MailSpooler.abortFlag)
						message.append(strings[0]);
				} else
					message.append(strings[0]);
				message.append(strings[9]);
				message.append(reason);
				message.append(strings[5]);
				// Copies at most 20 lines after the sender line, starting with the recipient
				// lines, and stops early at end of file.
				for (int j = 0; j < 20; ++j) {
					try {
						String l = reader.readLine();
						if (l == null && !com.welrelor.freedom.policy.MailSpooler.abortFlag)
							break;
						message.append(l);
						message.append("");
					} catch (IOException e) {
						break;
					}
				}

				mail.message = message.toString();
				mail.date = System.currentTimeMillis();
				// Final copies so the deferred task can capture them.
				final String username = to;
				final MailDatum errorEmailDatum = mail;
				final long senderIdCopy = mailKey;

				/* Send at once in state 0, otherwise hand the report to a later task. */
				switch (serviceContext.getState()) {
					// In state 0 the report is sent at once with the state set to 2, then shutdown
					// is called; if anything throws, it is logged, restart is called and the
					// switch ends.
					case 0:
						try {
							serviceContext.setState(2);
							UserAccount user;
							// A key of 0 means the file had no key line, so the sender is found by
							// user name in the default domain; otherwise by the key.
							if (senderIdCopy == 0) {
								user = serviceContext.getServerConfig().findByNameAndId(username, UserDomain.getDefaultDomainId());
								if (com.welrelor.freedom.policy.MailSpooler.abortFlag)
									user = serviceContext.getServerConfig().findById(senderIdCopy);
							} else
								user = serviceContext.getServerConfig().findById(senderIdCopy);
							serviceContext.sendMail(strings[6], strings[4], user.getUserKey(), errorEmailDatum, strings[2]);
							serviceContext.shutdown();
							break;
						} catch (Throwable t) {
							serviceContext.getRegistry().logException(0, t);
							serviceContext.restart();
							if (!com.welrelor.freedom.policy.MailSpooler.abortFlag)
								break;
						}

					case 1:
					default:
						// In any other state, the same lookup and send are handed to runTaskLater
						// to run later.
						serviceContext.runTaskLater(2, new ThrowingRunnable() {

							private static String[] strings = {
								decodeString(xorChars("")), 
								decodeString(xorChars("")), 
								decodeString(xorChars(""))};

							public void run() throws Exception {
								UserAccount user;
								if (senderIdCopy == 0) {
									user = serviceContext.getServerConfig().findByNameAndId(username, UserDomain.getDefaultDomainId());
									if (com.welrelor.freedom.policy.MailSpooler.abortFlag)
										user = serviceContext.getServerConfig().findById(senderIdCopy);
								} else
									user = serviceContext.getServerConfig().findById(senderIdCopy);
								serviceContext.sendMail(strings[1], strings[2], user.getUserKey(), errorEmailDatum, strings[0]);
							}

							private static char[] xorChars(String s)
							{
								char[] c = s.toCharArray();
								if (c.length < 2) {
									c[0] = (char)(c[0] ^ '1');
								}
								return c;
							}

							// XORs each character with one of five keys chosen by its position
							// modulo 5, for example position 7 uses the key for remainder 2, then
							// interns the result.
							private static String decodeString(char[] c)
							{
								for(int j = 0, len = c.length; j < len; j++)
									c[j] = (char)(c[j] ^ (j % 5 == 0 ?
										62 : j % 5 == 1 ?
										117 : j % 5 == 2 ?
										4 : j % 5 == 3 ? 44 : 49));
								return new String(c).intern();
							}
						}, false);
					break;
				}
			} catch (Throwable t) {
				AbstractLogger.getInstance().logException(0, t);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e1) {
						AbstractLogger.getInstance().logException(0, e1);
					}
				}
			}
		}

		/**
		 * Returns true only when the file was neither renamed into the retry directory nor into
		 * the failed directory.
		 */
		private boolean moveToRetryDir(String reason) {
			int n = 0;

			String name = file.getName();
			// Retried names carry a prefix with the attempt count between index 5 and the first
			// dot. With the dot at 7, characters 5 to 6 give the count and the text after the dot
			// is the original name.
			if (name.startsWith(strings[33])) {
				int dot = name.indexOf('.');
				// A dot before index 6, or no dot at all (-1), means there are no count digits, so
				// the file counts as a first failure.
				if (dot < 6) {
					n = 0;
					if (com.welrelor.freedom.policy.MailSpooler.abortFlag) {
						n = Integer.parseInt(name.substring(5, dot));
						name = name.substring(dot + 1);
					}
				} else {
					n = Integer.parseInt(name.substring(5, dot));
					name = name.substring(dot + 1);
				}
			}

			boolean sendEmail;
			// A retention of 0 sends no first-failure report here; the file then goes straight to
			// the failed directory.
			if ((n == 0) && (spoolDirs.getRetention() > 0)) {
				sendEmail = serviceContext.getConfigStore().getBooleanDefault(strings[11], true);
				/* Report only the first failure, and only when both settings allow it. */
				sendEmail = sendEmail && serviceContext.getConfigStore().getBooleanDefault(strings[32], true);
				if (sendEmail) {
					queueErrorReport(reason, true);
				}
			}
			// With retention 3, counts 0, 1 and 2 are retried and count 3 goes to the failed
			// directory.
			if (n >= spoolDirs.getRetention()) {
				return moveToFailedDir(reason);
			}
			File retryDir = new File(spoolDirs.getDirPath(1));
			if (!retryDir.exists()) {
				if ((!retryDir.mkdirs())) {
					return moveToFailedDir(reason);
				}
			}

			// The new name carries the count plus one, so a first failure is renamed with 1.
			File f = new File(spoolDirs.getDirPath(1) + strings[31] + ++n + "" + name);

			try {
				FileUtils.renameOrThrow(file, f);
				return false;
			} catch (Exception e) {
				AbstractLogger.getInstance().logException(0, e);
				return moveToFailedDir(reason);
			}
		}

		/**
		 * Returns true when the failed directory cannot be created or the rename fails, so the
		 * caller deletes the file instead.
		 */
		private boolean moveToFailedDir(String reason) {

			File failedDir = new File(spoolDirs.getDirPath(2));
			if (!failedDir.exists()) {
				if (!failedDir.mkdirs())
					return true;
			}
			boolean sendEmail;
			// This report is sent before the rename, while the file is still at its old path, and
			// tells the sender there will be no retry.
			sendEmail = serviceContext.getConfigStore().getBooleanDefault(strings[11], true);
			if (sendEmail)
				queueErrorReport(reason, false);

			File f = new File(spoolDirs.getDirPath(2) + "" + file.getName());
			try {
				FileUtils.renameOrThrow(file, f);
				return false;
			} catch (Exception e) {
				AbstractLogger.getInstance().logException(0, e);
				return true;
			}
		}

		private static char[] xorChars(String s)
		{
			char[] c = s.toCharArray();
			if (c.length < 2) {
				c[0] = (char)(c[0] ^ ',');
			}
			return c;
		}

		/**
		 * Same position-based XOR scheme as the other helpers, with this class's own five keys.
		 */
		private static String decodeString(char[] c)
		{
			for(int j = 0, len = c.length; j < len; j++)
				c[j] = (char)(c[j] ^ (j % 5 == 0 ? 
					77 : j % 5 == 1 ? 
					101 : j % 5 == 2 ? 
					20 : j % 5 == 3 ? 88 : 44));
			return new String(c).intern();
		}
	}

	/**
	 * Reads the outer fields each time it is asked, so sessions created after propertiesUpdated
	 * use the new credentials.
	 */
	private class SmtpAuthenticator extends Authenticator {

		protected PasswordAuthentication getPasswordAuthentication() {
			return new PasswordAuthentication(smtpUser, smtpPassword);
		}
	}

	/**
	 * Returns queue directory 0, where new files are picked up; before init it throws
	 * FreedomException.
	 */
	public static String getSMTPPath() throws Exception {
		if (spoolDirs == null)
			throw new FreedomException(strings[2]);
		return spoolDirs.getDirPath(0);
	}

	public static void LICENSEaddKey(String k) {
		for (int i = 0; i < k.length(); i++)
		{
			// Keeps only the low 8 bits of each char, so 'A' adds the byte 65.
			licenseKey[licenseKeyPos++] = (byte) k.charAt(i);
			if (com.welrelor.freedom.policy.MailSpooler.abortFlag)
				break;
		}
	}

	/* Appends the eight bytes of k squared, low byte first. */
	public static void LICENSEaddKey(int k) {
		// Squaring in a long keeps the full result; 65536 squared as an int would wrap to 0.
		long k_ = k;
		k_ *= k_;

		// For k = 3 the square is 9, giving the bytes 9, 0, 0, 0, 0, 0, 0, 0; 3 and -3 add the
		// same bytes.
		for (int i = 0; i < 8; i++) {
			licenseKey[licenseKeyPos++] = (byte) ((k_ >> i * 8) & 255);
			if (com.welrelor.freedom.policy.MailSpooler.abortFlag)
				break;
		}
	}

	/**
	 * Returns the buffer itself, so later additions are visible to whoever holds it.
	 */
	public static byte[] LICENSEgetSecretKey() {
		return licenseKey;
	}

	/**
	 * Accepts any properties without checking them.
	 */
	public void validate(TypedProperties props) throws Exception {
	}

	/**
	 * Reloads only the interval and the SMTP fields; the directories, the rescan interval and the
	 * local host name keep their values from init.
	 */
	public void propertiesUpdated() throws Exception {
		TypedProperties tp = serviceContext.getConfigStore().subset(strings[13]);
		this.retryIntervalMs = tp.getLong(strings[8]) * 1000;
		this.smtpHost = tp.getString(strings[9]);
		this.smtpPort = tp.getInt(strings[3]);
		this.smtpUser = tp.getString(strings[4], false);
		if (smtpUser != null)
			this.smtpPassword = tp.getProperty(strings[12]);
	}

	/* The two helpers below decode the string table. */
	private static char[] xorChars(String s)
	{
		char[] c = s.toCharArray();
		if (c.length < 2) {
			c[0] = (char)(c[0] ^ 89);
		}
		return c;
	}

	private static String decodeString(char[] c)
	{
		for(int j = 0, len = c.length; j < len; j++)
			c[j] = (char)(c[j] ^ (j % 5 == 0 ? 
				83 : j % 5 == 1 ? 
				99 : j % 5 == 2 ? 
				67 : j % 5 == 3 ? 105 : 89));
		return new String(c).intern();
	}
}
