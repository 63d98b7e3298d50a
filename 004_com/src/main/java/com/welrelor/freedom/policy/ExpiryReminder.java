/*
 * A background service that repeatedly sleeps for a configured interval and then sweeps two kinds
 * of records: subscriptions (looked up through findCommunity) and user accounts. Each kind goes
 * through up to three passes: mail a reminder to items in status 1 past the reminder cutoff, move
 * items in status 1 past the full period to status 2, and remove items in status 2 past the period
 * plus the final-notice days. init reads the configuration and builds the worker thread, start
 * launches it, and destroy stops it through the runState semaphore. Every item runs inside its own
 * context.setState(2)/shutdown bracket, and a failure triggers context.restart, so one bad record
 * does not end the pass.
 */
package com.welrelor.freedom.policy;

import com.welrelor.db.query.ResultSetSource;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.cache.Startable;
import com.welrelor.freedom.common.MailDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.user.CommunityManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Semaphor;
import com.welrelor.util.TagSubstitutor;
import com.welrelor.util.TextUtils;
import com.welrelor.util.TypedProperties;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Determines whether notifications should be sent to users or subscriptions,
 * or whether they, themselves, should be de-activated or deleted.
 */
public class ExpiryReminder implements Runnable, Startable {

	/**
	 * Shared by init, the finder methods and the worker thread for configuration, logging, lookups
	 * and the setState/shutdown/restart bracketing.
	 */
	private ServerContext context;

	/**
	 * Mail bodies read from files in init; firstTemplate is used for subscription reminders and
	 * secondTemplate for user reminders.
	 */
	private String secondTemplate;
	private String firstTemplate;
	private String senderAddress;
	/**
	 * Configured in seconds and multiplied by 1000 in init, for example 3600 gives 3600000 ms
	 * between sweeps.
	 */
	private long pollIntervalMs;
	private int firstNoticeDays;
	private int secondNoticeDays;
	private int graceDays;
	private int finalNoticeDays;
	private boolean firstNoticeEnabled;
	private boolean secondNoticeEnabled;

	private Thread worker;
	/**
	 * Set by init only when the worker is built and kept; start and destroy do nothing to the
	 * thread unless it is true.
	 */
	private boolean running;
	/**
	 * Starts green. destroy turns it red to ask the worker to stop, and run turns it green again
	 * as it exits, which releases destroy's wait.
	 */
	private Semaphor runState = new Semaphor(true);

	/**
	 * Stops only a worker that init prepared. The interrupt cuts short the sleep in pause so that
	 * run can see the red state without waiting out the whole interval.
	 */
	public void destroy() throws Exception {
		if (running) {
			runState.setRed();
			worker.interrupt();
			// Blocks for at most 30 seconds for run to finish its current sweep and set the
			// semaphore green.
			runState.waitGreen(30000L);
		}
	}

	public String getServiceName() {
		return serviceName;
	}

	public void init(ServerContext ctx) throws Exception {
		this.context = ctx;
		TypedProperties config = context.getConfigStore().subset(serviceName);
		config.setRequired(true);
		firstNoticeEnabled = config.getBoolean(strings[7]);
		secondNoticeEnabled = config.getBoolean(strings[6]);
		// When neither group is enabled the remaining keys are never read and control falls
		// through to clear running.
		if (firstNoticeEnabled || secondNoticeEnabled) {
			firstNoticeDays = config.getInt(strings[8]);
			secondNoticeDays = config.getInt(strings[10]);
			graceDays = config.getInt(strings[9]);
			finalNoticeDays = config.getInt(strings[11]);
			String path = config.getProperty(strings[4]);
			secondTemplate = TextUtils.readFile(new File(path));
			path = config.getProperty(strings[5]);
			firstTemplate = TextUtils.readFile(new File(path));
			senderAddress = config.getProperty(strings[3]);
			// Example: a configured value of 60 gives a pollIntervalMs of 60000.
			pollIntervalMs = config.getLong(strings[2]) * 1000L;
			// Created here but only started in start(), so init must run before start.
			worker = new Thread(this, serviceName);
			running = true;
			// When abortFlag is false, init returns with running true. Otherwise it falls through
			// and running is cleared, so start will not launch the thread.
			if (!MailSpooler.abortFlag)
				return;
		}
		running = false;
	}

	/**
	 * Logs one message and starts the worker when init kept it, and logs a different message when
	 * it did not. If running is true while abortFlag is set, the thread starts and both messages
	 * are logged.
	 */
	public void start() {
		if (running) {
			context.getRegistry().logMessage(133, strings[33]);
			worker.start();
			if (!MailSpooler.abortFlag)
				return;
		}
		context.getRegistry().logMessage(133, strings[32]);
	}

	/**
	 * @param longerThan
	 *            number of days to look back from now
	 * @param status
	 *            status the subscriptions must have
	 * @return an iterator of object IDs of type subscription
	 */
	private Iterator findDueSubscriptionIds(int longerThan, int status)
			throws Exception {
		// Reads the flag once; if it is true, the loop stops after the first row.
		boolean abort = MailSpooler.abortFlag;
		ArrayList result = new ArrayList();

		Calendar changeTime = new GregorianCalendar();
		// The cutoff is now minus longerThan days. It is bound as query parameter 1 and status as
		// parameter 2.
		changeTime.add(Calendar.DAY_OF_YEAR, -longerThan);

		context.getRegistry().logMessage(133, strings[35] + changeTime.getTime());

		context.setState(2);

		SimpleQuery query = new SimpleQuery(strings[34]);
		ResultSetSource scrs = query.createSource();
		scrs.setDate(1, changeTime.getTime());
		scrs.setInt(2, status);

		// All ids are buffered in a list, and the result set is closed before the caller changes
		// any record.
		ResultSet rs = scrs.queryResults();
		while (rs.next()) {
			long id = rs.getLong(1);
			// the active id is never returned
			if (id != CommunityManager.getActiveId())
				result.add(new Long(id));
			if (abort)
				break;
		}
		rs.close();
		context.shutdown();

		return result.iterator();
	}

	/**
	 * Works the same way as findDueSubscriptionIds but runs the user query, and it excludes no id.
	 */
	private Iterator findDueUserIds(int longerThan, int status) throws Exception {
		boolean abort = MailSpooler.abortFlag;
		ArrayList result = new ArrayList();

		Calendar changeTime = new GregorianCalendar();
		changeTime.add(Calendar.DAY_OF_YEAR, -longerThan);

		context.getRegistry().logMessage(133, strings[1] + changeTime.getTime());

		context.setState(2);

		SimpleQuery query = new SimpleQuery(strings[0]);
		ResultSetSource rs2 = query.createSource();
		rs2.setDate(1, changeTime.getTime());
		rs2.setInt(2, status);

		ResultSet rs = rs2.queryResults();
		while (rs.next()) {
			long id = rs.getLong(1);
			result.add(new Long(id));
			if (abort)
				break;
		}
		rs.close();
		context.shutdown();

		return result.iterator();
	}

	/**
	 * Each cycle sleeps first, so the first sweep comes one full interval after start. The cutoffs
	 * differ between passes; for example, with 30 notice days, 5 grace days and 10 final days, the
	 * reminder pass uses 25 days, deactivation uses 30 and removal uses 40.
	 */
	public void run() {
		boolean abort = MailSpooler.abortFlag;
		while (true) {
			pause();
			// Leaves the loop once destroy has turned the semaphore red, unless abortFlag was
			// already set when run began.
			if (!runState.isGreen() && !abort)
				break;
			try {
				AbstractLogger logger = context.getRegistry();

				if (firstNoticeEnabled) {
					// A negative result is possible when graceDays exceeds the notice days, which
					// moves the cutoff into the future.
					Iterator ids = findDueSubscriptionIds(firstNoticeDays
							- graceDays, 1);
					while (ids.hasNext()) {
						CommunityManager subscription = null;
						String name = "";
						try {
							context.setState(2);
							Long subId = (Long) ids.next();
							subscription = context.getServerConfig()
									.findCommunity(subId.longValue());
							name = subscription.getName3();
							UserAccount owner = subscription
									.getLinkedDatum();
							UserKey ownerKey = owner.getUserKey();
							MailDatum datum = new MailDatum();
							datum.from = senderAddress;
							datum.object = strings[15];
							datum.to = owner.getLoginName();
							HashMap keyMap = new HashMap();
							keyMap.put(strings[16], owner.getLoginName());
							keyMap.put(strings[14], subscription
									.getName3());

							// The expiry is the subscription timestamp plus firstNoticeDays.
							// Example: a timestamp 26 days ago with 30 notice days gives an expiry
							// 4 days ahead, which the next lines turn into 96 hours.
							Calendar expiryDate = new GregorianCalendar();
							expiryDate.setTime(new java.util.Date(
									subscription.getTimestamp()));
							expiryDate.add(Calendar.DAY_OF_MONTH,
									firstNoticeDays);
							// Integer division truncates toward zero, so 95.9 hours reads as 95,
							// and an expiry already in the past gives a negative count.
							long hours = (expiryDate.getTime().getTime() - System
									.currentTimeMillis()) / (1000 * 60 * 60);
							keyMap.put(strings[17], Long.toString(hours));

							datum.message = TagSubstitutor.substitute(
									firstTemplate, keyMap);
							datum.date = System.currentTimeMillis();
							context.invoke6(strings[23], strings[26],
									ownerKey, datum, strings[24]);
							// The bracket is closed only after the mail call succeeds; if anything
							// throws, the catch calls restart instead.
							context.shutdown();
						} catch (Throwable t) {
							// name is still the empty string if the lookup failed before it was
							// assigned, so the log line then carries no name.
							context.restart();
							logger.logToTwoLevels(133, 0, strings[30]
									+ name);
							logger.logExceptionToTwoLevels(133, 0, t);
						}
						if (abort)
							break;
					}

					ids = findDueSubscriptionIds(firstNoticeDays, 1);
					while (ids.hasNext()) {
						CommunityManager subscription = null;
						String name = "";
						try {
							context.setState(2);
							Long subId = (Long) ids.next();
							subscription = context.getServerConfig()
									.findCommunity(subId.longValue());
							name = subscription.getName3();
							// Status 2 is the status that the removal pass below queries for.
							subscription.updateStatus(2);
							logger.logMessage(133, strings[25] + name
									+ strings[29]);
							context.shutdown();
						} catch (Throwable t) {
							context.restart();
							logger.logToTwoLevels(133, 0, strings[13]
									+ name);
							logger.logExceptionToTwoLevels(133, 0, t);
						}
						if (abort)
							break;
					}

					ids = findDueSubscriptionIds(firstNoticeDays
							+ finalNoticeDays, 2);
					while (ids.hasNext()) {
						CommunityManager subscription = null;
						String name = "";
						try {
							context.setState(2);
							Long subId = (Long) ids.next();
							subscription = context.getServerConfig()
									.findCommunity(subId.longValue());
							name = subscription.getName3();
							// Removal runs only for subscriptions already in status 2 past
							// firstNoticeDays plus finalNoticeDays.
							context.getServerConfig().removeCommunity(subscription);
							logger.logMessage(133, strings[25] + name
									+ strings[19]);
							context.shutdown();
						} catch (Throwable t) {
							context.restart();
							logger.logToTwoLevels(133, 0, strings[20]
									+ name);
							logger.logExceptionToTwoLevels(133, 0, t);
						}
						if (abort)
							break;
					}
				}

				// Mirrors the subscription passes for user accounts, using
				// user.getModificationTime() and secondNoticeDays and skipping system users in
				// each pass.
				if (secondNoticeEnabled) {
					Iterator ids = findDueUserIds(secondNoticeDays
							- graceDays, 1);
					while (ids.hasNext()) {
						UserAccount user = null;
						String name = "";
						try {
							context.setState(2);
							Long subId = (Long) ids.next();
							user = context.getServerConfig().findUser(subId.longValue());
							// skip system users
							if (!user.isSystemUser()) {
								name = user.getLoginName();
								UserKey ownerKey = user.getUserKey();
								MailDatum datum = new MailDatum();
								datum.from = senderAddress;
								datum.object = strings[15];
								datum.to = name;
								HashMap keyMap = new HashMap();
								keyMap.put(strings[16], user.getLoginName());
								keyMap.put(strings[22], name);

								Calendar expiryDate = new GregorianCalendar();
								// The expiry is the modification time plus secondNoticeDays; the
								// hours value is computed the same way as for subscriptions.
								expiryDate.setTime(new java.util.Date(
										user.getModificationTime()));
								expiryDate.add(Calendar.DAY_OF_MONTH,
										secondNoticeDays);
								long hours = (expiryDate.getTime().getTime() - System
										.currentTimeMillis()) / (1000 * 60 * 60);
								keyMap.put(strings[17], Long.toString(hours));

								datum.message = TagSubstitutor
										.substitute(secondTemplate, keyMap);
								datum.date = System.currentTimeMillis();
								context.invoke6(strings[23], strings[26],
										ownerKey, datum, strings[24]);
							}
							// Runs for system users as well, so the bracket opened by setState is
							// closed whether or not a mail was sent.
							context.shutdown();
						} catch (Throwable t) {
							context.restart();
							logger.logToTwoLevels(133, 0,
									strings[21] + name);
							logger.logExceptionToTwoLevels(133, 0, t);
						}
						if (abort)
							break;
					}

					ids = findDueUserIds(secondNoticeDays, 1);
					while (ids.hasNext()) {
						UserAccount user = null;
						String name = "";
						try {
							context.setState(2);
							Long subId = (Long) ids.next();
							user = context.getServerConfig().findUser(subId.longValue());
							name = user.getLoginName();
							// skip system users
							if (!user.isSystemUser()) {
								// Moves the user into the status that the removal pass below looks
								// for.
								user.setStatus(2);
								logger.logMessage(133, strings[28] + name
										+ strings[29]);
							}
							context.shutdown();
						} catch (Throwable t) {
							context.restart();
							logger.logToTwoLevels(133, 0,
									strings[12] + name);
							logger.logExceptionToTwoLevels(133, 0, t);
						}
						if (abort)
							break;
					}

					ids = findDueUserIds(secondNoticeDays
							+ finalNoticeDays, 2);
					while (ids.hasNext()) {
						UserAccount user = null;
						String name = "";
						try {
							context.setState(2);
							Long subId = (Long) ids.next();
							user = context.getServerConfig().findUser(subId.longValue());
							name = user.getLoginName();
							// skip system users
							if (!user.isSystemUser()) {
								// Only non-system users in status 2 that are older than
								// secondNoticeDays plus finalNoticeDays reach this line.
								context.getServerConfig().removeUser(user);
								logger.logMessage(133, strings[28] + name
										+ strings[19]);
							}
							context.shutdown();
						} catch (Throwable t) {
							context.restart();
							logger.logToTwoLevels(133, 0,
									strings[27] + name);
							logger.logExceptionToTwoLevels(133, 0, t);
						}
						if (abort)
							break;
					}
				}
			} catch (Throwable t) {
				// Reached when a finder query throws; the remaining passes of this cycle are
				// skipped and the loop waits for the next interval.
				context.getRegistry().logExceptionToTwoLevels(133, 0, t);
				try {
					// If the restart itself fails, that failure is logged and the loop still goes
					// on.
					context.restart(); // attempt recovery
				} catch (Throwable t1) {
					context.getRegistry().logException(0, t1);
				}
				if (abort)
					break;
			}
		}
		context.getRegistry().logMessage(133, strings[18]);
		// Signals destroy that the worker has finished.
		runState.setGreen();
	}

	/**
	 * An interrupt from destroy is logged and swallowed; run then checks runState to decide
	 * whether to stop.
	 */
	private void pause() {
		try {
			Thread.sleep(pollIntervalMs);
		} catch (InterruptedException ie) {
			context.getRegistry().logMessage(133, strings[31]);
		}
	}

	/**
	 * Used as the configuration subset prefix, as the worker thread's name and as the value
	 * returned by getServiceName.
	 */
	private static final String serviceName = unscrambleString(scrambleChars(""));
	/**
	 * Every entry is read by position throughout the class, so inserting or reordering entries
	 * would change which text each call gets.
	 */
	private static String[] strings = {
			// strings[0]
			unscrambleString(scrambleChars("")),
			// strings[1]
			unscrambleString(scrambleChars("")),
			// strings[2]
			unscrambleString(scrambleChars("")),
			// strings[3]
			unscrambleString(scrambleChars("")),
			// strings[4]
			unscrambleString(scrambleChars("")),
			// strings[5]
			unscrambleString(scrambleChars("")),
			// strings[6]
			unscrambleString(scrambleChars("")),
			// strings[7]
			unscrambleString(scrambleChars("")),
			// strings[8]
			unscrambleString(scrambleChars("")),
			// strings[9]
			unscrambleString(scrambleChars("")),
			// strings[10]
			unscrambleString(scrambleChars("")),
			// strings[11]
			unscrambleString(scrambleChars("")),
			// strings[12]
			unscrambleString(scrambleChars("")),
			// strings[13]
			unscrambleString(scrambleChars("")),
			// strings[14]
			unscrambleString(scrambleChars("")),
			// strings[15]
			unscrambleString(scrambleChars("")),
			// strings[16]
			unscrambleString(scrambleChars("")),
			// strings[17]
			unscrambleString(scrambleChars("")),
			// strings[18]
			unscrambleString(scrambleChars("")),
			// strings[19]
			unscrambleString(scrambleChars("")),
			// strings[20]
			unscrambleString(scrambleChars("")),
			// strings[21]
			unscrambleString(scrambleChars("")),
			// strings[22]
			unscrambleString(scrambleChars("")),
			// strings[23]
			unscrambleString(scrambleChars("")),
			// strings[24]
			unscrambleString(scrambleChars("")),
			// strings[25]
			unscrambleString(scrambleChars("")),
			// strings[26]
			unscrambleString(scrambleChars("")),
			// strings[27]
			unscrambleString(scrambleChars("")),
			// strings[28]
			unscrambleString(scrambleChars("")),
			// strings[29]
			unscrambleString(scrambleChars("")),
			// strings[30]
			unscrambleString(scrambleChars("")),
			// strings[31]
			unscrambleString(scrambleChars("")),
			// strings[32]
			unscrambleString(scrambleChars("")),
			// strings[33]
			unscrambleString(scrambleChars("")),
			// strings[34]
			unscrambleString(scrambleChars("")),
			// strings[35]
			unscrambleString(scrambleChars(""))
	};

	/**
	 * A one-character input has its only character XORed with 0x4F; longer inputs are returned as
	 * plain character arrays.
	 */
	private static char[] scrambleChars(String string) {
		char[] crs = string.toCharArray();
		if (crs.length < 2)
			crs[0] = (char) (crs[0] ^ 0x4F);
		return crs;
	}

	/**
	 * XORs each character with a key chosen by its index modulo 5, so the keys repeat every five
	 * characters, and then interns the result.
	 */
	private static String unscrambleString(char[] crs) {
		for (int i = 0, len = crs.length; i < len; i++)
			crs[i] = (char) (crs[i] ^ xorKey(i % 5));
		return new String(crs).intern();
	}

	/**
	 * Indices 0 to 3 have their own keys, and every other index falls to the default key.
	 */
	private static int xorKey(int ix) {
		switch (ix) {
		case 0:
			return 0x9;
		case 1:
			return 0x7A;
		case 2:
			return 0x3C;
		case 3:
			return 0x1C;
		default:
			return 0x4F;
		}
	}

}
