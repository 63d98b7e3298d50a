/*
 * Runs a background thread that periodically finds communities and users whose dates have passed
 * configured day thresholds. For each one it sends a reminder mail, raises its warning level, and
 * finally removes it. init reads a required properties section named by serviceName, loads both
 * templates from files and builds the worker thread. start must follow init, because it starts
 * that thread only when init left running true. Each cycle in run sleeps, then walks three stages
 * for each enabled kind, fed by findExpiringIds or findLapsedIds, and handles every id in its own
 * transaction; destroy stops the worker through runSemaphore.
 */
package com.welrelor.freedom.plugin;

import com.welrelor.sql.ResultSetQuery;
import com.welrelor.freedom.accounts.Community;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.StartableService;
import com.welrelor.freedom.common.MailDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.sql.SqlStatement;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Semaphor;
import com.welrelor.util.StringUtils;
import com.welrelor.util.TemplateRenderer;
import com.welrelor.util.TypedProperties;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;

public class ExpiryReminder implements Runnable, StartableService {

	// set red to ask the worker to stop; the worker sets it green on exit
	private Semaphor runSemaphore;

	/**
	 * Day offsets used to pick rows: community stages use daysAhead, user stages userDaysAhead,
	 * both moved earlier by graceDays for the mail stage and later by followUpDays for the removal
	 * stage.
	 */
	private int daysAhead;
	private int userDaysAhead;
	private int graceDays;
	private int followUpDays;
	private String ownerTemplate;
	private String userTemplate;
	private String senderAddress;
	/**
	 * Sleep between cycles in milliseconds, converted in init from a setting given in seconds.
	 */
	private long intervalMillis;
	private boolean ownerNotify;
	private boolean userNotify;
	private Thread worker;
	/**
	 * Set by init when at least one notification kind is on and the worker was built; start and
	 * destroy act on the thread only when it is true.
	 */
	private boolean running;
	/**
	 * Filled once by the static block and read by fixed index for property keys, SQL text,
	 * template keys, mail fields and log messages.
	 */
	private static String[] strings;
	static {
		// Each entry passes through toScrambledChars and then fromScrambledChars, which returns an
		// interned string.
		String[] table = new String[36];

		serviceName = fromScrambledChars(toScrambledChars(""));
		table[0] = fromScrambledChars(toScrambledChars(""));
		table[1] = fromScrambledChars(toScrambledChars(""));
		table[2] = fromScrambledChars(toScrambledChars(""));
		table[3] = fromScrambledChars(toScrambledChars(""));
		table[4] = fromScrambledChars(toScrambledChars(""));
		table[5] = fromScrambledChars(toScrambledChars(""));
		table[6] = fromScrambledChars(toScrambledChars(""));
		table[7] = fromScrambledChars(toScrambledChars(""));
		table[8] = fromScrambledChars(toScrambledChars(""));
		table[9] = fromScrambledChars(toScrambledChars(""));
		table[10] = fromScrambledChars(toScrambledChars(""));
		table[11] = fromScrambledChars(toScrambledChars(""));
		table[12] = fromScrambledChars(toScrambledChars(""));
		table[13] = fromScrambledChars(toScrambledChars(""));
		table[14] = fromScrambledChars(toScrambledChars(""));
		table[15] = fromScrambledChars(toScrambledChars(""));
		table[16] = fromScrambledChars(toScrambledChars(""));
		table[17] = fromScrambledChars(toScrambledChars(""));
		table[18] = fromScrambledChars(toScrambledChars(""));
		table[19] = fromScrambledChars(toScrambledChars(""));
		table[20] = fromScrambledChars(toScrambledChars(""));
		table[21] = fromScrambledChars(toScrambledChars(""));
		table[22] = fromScrambledChars(toScrambledChars(""));
		table[23] = fromScrambledChars(toScrambledChars(""));
		table[24] = fromScrambledChars(toScrambledChars(""));
		table[25] = fromScrambledChars(toScrambledChars(""));
		table[26] = fromScrambledChars(toScrambledChars(""));
		table[27] = fromScrambledChars(toScrambledChars(""));
		table[28] = fromScrambledChars(toScrambledChars(""));
		table[29] = fromScrambledChars(toScrambledChars(""));
		table[30] = fromScrambledChars(toScrambledChars(""));
		table[31] = fromScrambledChars(toScrambledChars(""));
		table[32] = fromScrambledChars(toScrambledChars(""));

		table[33] = fromScrambledChars(
				toScrambledChars(""));

		table[34] = fromScrambledChars(toScrambledChars(""));
		table[35] = fromScrambledChars(toScrambledChars(""));

		strings = table;
	}
	private static final String serviceName;

	/**
	 * The server context supplied at initialisation.
	 */
	protected ServerContext context;


	/**
	 * Create an Expiry reminder.
	 */
	public ExpiryReminder() {

		// run keeps looping only while this semaphore reports green after each sleep.
		runSemaphore = new Semaphor(true);

	}


	/**
	 * Red asks the loop to stop, the interrupt cuts the current sleep short so run reaches its
	 * check without waiting a full interval, and waitGreen blocks up to 30000 ms for run to set
	 * green on exit.
	 */
	public void destroy() throws Exception
	{
		if (running) {
			runSemaphore.setRed();

			worker.interrupt();

			runSemaphore.waitGreen(30000L);
		}
	}


	public String getServiceName()
	{
		return serviceName;
	}


	/**
	 * Set up an expiry reminder.
	 * 
	 * @param serverContext
	 *            ServerContext the server details.
	 */
	public void init(ServerContext serverContext) throws Exception
	{
		context = serverContext;

		TypedProperties prop = serverContext.getTypedProperties().getSection(serviceName);
		prop.setRequired(true); // must have this section
		// determine what notification(s) we do
		ownerNotify = prop.getBoolean(strings[29]);
		userNotify = prop.getBoolean(strings[31]);
		if (ownerNotify || userNotify) {
			// common settings
			daysAhead = prop.getInt(strings[23]);
			userDaysAhead = prop.getInt(strings[32]);
			graceDays = prop.getInt(strings[30]);
			followUpDays = prop.getInt(strings[24]);
			// templates
			String tfname = prop.getProperty(strings[28]);
			userTemplate = StringUtils.readFile(new File(tfname));

			String fname = prop.getProperty(strings[27]);
			ownerTemplate = StringUtils.readFile(new File(fname));

			String sender = prop.getProperty(strings[26]);
			senderAddress = sender;

			// Example: a setting of 3600 gives 3,600,000 ms, one hour between cycles.
			intervalMillis = (prop.getLong(strings[25])) * 1000L; // convert
																// seconds to
																// millis

			worker = new Thread(this, serviceName);
			running = true;
			// running stays true only when debugFlag is zero; otherwise control falls through to
			// the reset below.
			if (MailSpooler.debugFlag == 0)
				return;
		}
		running = false;

	}


	/**
	 * Start any processing.
	 */
	public void start()
	{
		// Only a configured worker is started; with debugFlag nonzero both log messages are
		// written.
		if (running) {
			context.getErrorLogger().logMessageAt(
					133,
					strings[0]);
			worker.start();
			if (MailSpooler.debugFlag == 0)
				return;
		}
		context.getErrorLogger().logMessageAt(
				133,
				strings[1]);
	}


	/**
	 * Get an iterator of community ids returned by the query for the date
	 * <code>days</code> days ago and the given warning level. The system
	 * community is skipped.
	 * 
	 * @param days
	 *            int number of days back from today
	 * @param warned
	 *            int warning level to search for
	 */
	private Iterator findExpiringIds(int days, int warned) throws Exception
	{
		// The query runs in its own transaction, committed before returning, so callers get a
		// detached list of ids rather than an open result set.
		ArrayList list = new ArrayList();

		GregorianCalendar gc = new GregorianCalendar();
		
		// Field 6 is Calendar.DAY_OF_YEAR; with days = 23 the date becomes 23 days before now,
		// keeping the time of day.
		gc.add(6,-days);
		
		context.getErrorLogger().logMessageAt(
				133,
				strings[34] + gc.getTime());
		context.beginTransaction(2);

		ResultSetQuery query = new SqlStatement(strings[33]).prepare();
		query.setDate(1, gc.getTime());
		query.setInt(2, warned);

		ResultSet result = query.executeQuery2();

		while (result.next()) {
			long k = result.getLong(1);

			if (k != Community.getActiveId()) {
				list.add(new Long(k));
			}
			// With debugFlag nonzero only the first row is read.
			if (MailSpooler.debugFlag != 0)
				break;
		}

		result.close();
		context.commit();

		return (list.iterator());
	}


	/**
	 * Get an iterator of user ids returned by the query for the date
	 * <code>days</code> days ago and the given warning level.
	 * 
	 * @param warnedLevel
	 */
	private Iterator findLapsedIds(int days, int warnedLevel)
			throws Exception
	{

		// Same pattern as findExpiringIds, with a different statement and no id skipped.
		ArrayList list = new ArrayList();

		GregorianCalendar gc = new GregorianCalendar();
		gc.add(6, -days);
		context.getErrorLogger().logMessageAt(
				133,
				strings[3] + gc.getTime());
		context.beginTransaction(2);

		ResultSetQuery query = new SqlStatement(strings[2]).prepare();

		query.setDate(1, gc.getTime());
		query.setInt(2, warnedLevel);
		ResultSet result = query.executeQuery2();
		while (result.next()) {
			long k = result.getLong(1);
			list.add(new Long(k));
			if (MailSpooler.debugFlag != 0)
				break;
		}
		result.close();
		context.commit();
		return list.iterator();

	}


	/**
	 * Do all the work.
	 */
	public void run()
	{
		while (true) {

			// Sleep comes first, so the first pass happens one interval after start.
			pause();

			// A red semaphore ends the loop only while debugFlag is zero.
			if (!runSemaphore.isGreen() && MailSpooler.debugFlag == 0)
				break;

			try {
				AbstractLogger logger = context.getErrorLogger();

				// Three community stages run in order: level 1 at daysAhead - graceDays days back
				// gets the owner mail, level 1 at daysAhead is raised to level 2, and level 2 at
				// daysAhead + followUpDays is removed. Example: 30, 7 and 14 give 23, 30 and 44
				// days.
				if (ownerNotify) {

					// warn first time.
					Iterator citer = findExpiringIds(daysAhead - graceDays, 1);
					while (citer.hasNext()) {
						// Declared outside the try so the catch can log the name; it stays empty
						// if the lookup itself failed.
						String cid = "";
						try {
							// Each id gets its own transaction, so a failure rolls back only that
							// community and the loop moves on to the next.
							context.beginTransaction(2);
							Long cidl = (Long) citer.next();

							Community cm = context.getSettings().getCommunity(cidl.longValue());
							cid = cm.getName();
							UserAccount caaup = cm.getUserClass();
							UserKey key = caaup.getUserKey();
							MailDatum md = new MailDatum();
							md.from = senderAddress;
							md.object = strings[18];
							md.to = caaup.getEmail();
							// build template information
							HashMap template = new HashMap();

							template.put(strings[14],
									caaup.getEmail());
							template.put(strings[12],
									cm.getName());
							// Expiry is last status change plus daysAhead, and hrs is hours from
							// now to then, truncated toward zero. Example: a change 25 days ago
							// with daysAhead 30 gives 120; a change 31 days ago gives -24.
							GregorianCalendar cal = new GregorianCalendar();
							cal.setTime(new Date(cm.getLastStatusChangeDate()));
							cal.add(Calendar.DATE, daysAhead);

							// the expiry date is this.
							long hrs = (cal.getTime().getTime() - System
									.currentTimeMillis()) / (60 * 60 * 1000);
							// this may be -ve, in which case the account 
							// has expired
							template.put(strings[7],
									Long.toString(hrs));
							md.message = TemplateRenderer.render(ownerTemplate,
									template);
														
							md.date = System.currentTimeMillis();
							// The finished datum and the owner's key are passed to
							// invokeWithThreeArgs inside the open transaction, before commit.
							context.invokeWithThreeArgs(strings[10],
									strings[21],
									key, md,
									strings[4]);

							context.commit();
						} catch (Throwable e) {
							context.rollback();
							logger.logTwo(133,
									0,
									strings[8] + cid);
							logger.logErrorTwo(133, 0, e);
						}
						
						if ( MailSpooler.debugFlag != 0 )
							break;
					}
					// chase 2nd time
					citer = findExpiringIds(daysAhead, 1);
					while (citer.hasNext()) {
						String cid = "";
						try {

							context.beginTransaction(2);
							Long cidl = (Long) citer.next();

							// Level 2 is what the removal stage below asks findExpiringIds for, so
							// this step makes the community eligible for removal.
							Community cm = context.getSettings().getCommunity(cidl.longValue());

							cid = cm.getName();
							// raise the warning level
							cm.setWarningLevel(2);
							logger.logMessageAt(133,
									strings[13] + cid + strings[9]);
							context.commit();
						} catch (Throwable e) {
							context.rollback();
							logger.logTwo(133,
									0,
									strings[16] + cid);
							logger.logErrorTwo(133, 0, e);
						}
						
						if ( MailSpooler.debugFlag != 0 )
							break;
					}
					// remove the community
					citer = findExpiringIds(daysAhead + followUpDays, 2);
					while (citer.hasNext()) {
						String cid = "";
						try {

							context.beginTransaction(2);
							Long cidl = (Long) citer.next();

							Community cm = context.getSettings().getCommunity(cidl.longValue());

							cid = cm.getName();

							// Removal goes through the settings object within this id's
							// transaction, so a failure rolls it back.
							context.getSettings().removeCommunity(cm);
							logger.logMessageAt(133,
									strings[13] + cid + strings[11]);
							context.commit();
						} catch (Throwable e) {
							context.rollback();
							logger.logTwo(133,
									0,
									strings[19] + cid);
							logger.logErrorTwo(133, 0, e);
						}
						
						if ( MailSpooler.debugFlag != 0 )
							break;
					}
				}// end owner (community)
				// Same three stages as for communities, keyed on userDaysAhead; closed accounts
				// are skipped in each stage.
				if (userNotify) {
					// start with chasing users
					Iterator uiter = findLapsedIds(userDaysAhead-graceDays,1);

					while (uiter.hasNext()) {

						String uid = "";
						try {

							context.beginTransaction(2);
							Long uidl = (Long) uiter.next();
							UserAccount uc = context.getSettings().getUser(uidl.longValue());
							// A closed account gets no mail and uid stays empty, but the
							// transaction is still committed.
							if (!uc.isClosed()) {
								uid = uc.getEmail();
								UserKey key = uc.getUserKey();
								MailDatum md = new MailDatum();
								md.from = senderAddress;
								md.object = strings[18];
								md.to = uid;
								// build template information
								HashMap template = new HashMap();

								template.put(strings[14],
										uc.getEmail());
								template.put(strings[17],
										uid);
								// Expiry is renewal time plus daysAhead, with the same hour
								// arithmetic as the owner mail.
								GregorianCalendar cal = new GregorianCalendar();
								cal.setTime(new Date(uc.getRenewalTime()));
								cal.add(Calendar.DATE, daysAhead);

								// the expiry date is this.
								long hrs = (cal.getTime().getTime() - System
										.currentTimeMillis()) / (60 * 60 * 1000);
								// this may be -ve, in which case the
								// account
								// has expired
								template.put(strings[7],
										Long.toString(hrs));
								md.message = TemplateRenderer.render(
										userTemplate, template);
								// send the reminder mail
								md.date = System.currentTimeMillis();
								context.invokeWithThreeArgs(strings[10],
										strings[21],
										key, md,
										strings[4]);

							}
							context.commit();
						} catch (Throwable e) {
							context.rollback();
							logger.logTwo(133,
									0,
									strings[20] + uid);
							logger.logErrorTwo(133, 0, e);
						}
						if (MailSpooler.debugFlag != 0)
							break;
					}
					// do 2nd level chasing user
					uiter = findLapsedIds(userDaysAhead, 1);

					while (uiter.hasNext()) {
						String uid = "";
						try {

							context.beginTransaction(2);
							Long uidl = (Long) uiter.next();

							UserAccount uc = context.getSettings().getUser(uidl.longValue());

							// The email is read before the closed check so the catch can log it
							// for any failure after the lookup.
							uid = uc.getEmail();
							// only do this if the account is not
							// closed
							if (!uc.isClosed()) {

								uc.setWarningLevel(2);
								logger.logMessageAt(133,
										strings[5] + uid + strings[9]);

							}
							context.commit();
						} catch (Throwable e) {
							context.rollback();
							logger.logTwo(133,
									0,
									strings[22] + uid);
							logger.logErrorTwo(133, 0, e);
						}
						if (MailSpooler.debugFlag != 0)
							break;
					}

					// disable (remove)
					uiter = findLapsedIds(userDaysAhead + followUpDays, 2);
					while (uiter.hasNext()) {
						String uid = "";
						try {

							context.beginTransaction(2);
							Long uidl = (Long) uiter.next();

							UserAccount uc = context.getSettings().getUser(uidl.longValue());

							uid = uc.getEmail();
							// only do this if the account is not
							// closed
							if (!uc.isClosed()) {
								// Only open accounts are removed; a closed one just commits an
								// unchanged transaction.
								context.getSettings().removeUser(uc);
								logger.logMessageAt(133,
										strings[5] + uid + strings[11]);
							}
							context.commit();
						} catch (Throwable e) {
							context.rollback();
							logger.logTwo(133,
									0,
									strings[6] + uid);
							logger.logErrorTwo(133, 0, e);
						}
						if (MailSpooler.debugFlag != 0)
							break;
					}

				}
				
			} catch (Throwable t) {
				// Errors outside the per-item handlers, such as a failed query, abandon the rest
				// of this cycle; the loop then sleeps and tries again unless debugFlag is nonzero.
				context.getErrorLogger().logErrorTwo(
						133,
						0, t);

				try {
					// Rollback covers a transaction a finder may have left open; a failure here is
					// only logged so the loop survives.
					context.rollback();
				} catch (Throwable t1) {
					context.getErrorLogger().logErrorAt(0, t1);
				}

				if (MailSpooler.debugFlag != 0)
					break;
			}
			
		}

		context.getErrorLogger().logMessageAt(
				133,
				strings[15]);
		// Lets destroy's waitGreen return once the thread has left the loop.
		runSemaphore.setGreen();
	}


	/**
	 * <p>
	 * Sleep for the configured interval.
	 * </p>
	 */
	private void pause()
	{
		try {
			// An interrupt from destroy lands here; it is logged and run then checks the
			// semaphore.
			Thread.sleep(this.intervalMillis);
		} catch (InterruptedException e) {
			context.getErrorLogger().logMessageAt(
					133,
					strings[35]);
		}
	}


	/**
	 * For input shorter than two chars it XORs the first char with 14; longer input comes back
	 * unchanged as a char array.
	 */
	private static char[] toScrambledChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 14;
		}
		return chars;
	}


	/**
	 * XORs each char in place with a mask chosen by index mod 5 (91, 17, 109, 58, 14, repeating)
	 * and interns the result, so equal entries share one instance.
	 */
	private static String fromScrambledChars(char[] chars) {
		for (int i = 0, len = chars.length; i < len; ++i) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 91;
					break;
				case 1:
					mask = 17;
					break;
				case 2:
					mask = 109;
					break;
				case 3:
					mask = 58;
					break;
				default:
					mask = 14;
					break;
			}

			chars[i] = (char) (chars[i] ^ mask);
		}

		// send to constant pool
		return (new String(chars)).intern();
	}

}
