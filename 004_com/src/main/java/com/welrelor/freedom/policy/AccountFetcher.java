/*
 * Runs a daemon worker that, after a two-minute pause, repeatedly queries mail account records
 * through the inner query source and queues one download job per new account on a dispatcher,
 * sleeping a configured delay between rounds. init must run before start, because it builds the
 * query source, the dispatcher and the worker thread. destroy turns the shared semaphore red,
 * interrupts the worker and briefly waits for it before shutting the dispatcher down.
 * rescheduleAccount uses a daemon Timer to reload one account by id after the same delay and send
 * it through fetchAccount, which queues only accounts whose key it has not recorded yet. The class
 * also answers notification requests by walking a user's folder tree.
 */
package com.welrelor.freedom.policy;

import com.welrelor.db.DbRecord;
import com.welrelor.db.query.QueryExecutor;
import com.welrelor.freedom.attachments.TreeItem;
import com.welrelor.freedom.attachments.RequestFactory;
import com.welrelor.freedom.cache.ConfigFlags;
import com.welrelor.freedom.cache.NotificationSource;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.cache.Startable;
import com.welrelor.freedom.mail.ConfigTask;
import com.welrelor.freedom.mail.DownloadConfig;
import com.welrelor.freedom.mail.MailAccount;
import com.welrelor.freedom.mail.ObjectStore;
import com.welrelor.freedom.mail.StorageConfig;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.MailFolderDatum;
import com.welrelor.freedom.common.NotificationInfo;
import com.welrelor.freedom.common.NotificationMailInfo;
import com.welrelor.freedom.mail2.MailManager;
import com.welrelor.freedom.mail2.ShareService;
import com.welrelor.freedom.query.MailMessage;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.persistence.RangeQueryBase;
import com.welrelor.freedom.user.UserManager2;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.LogFacade;
import com.welrelor.util.Semaphor;
import com.welrelor.util.TypedProperties;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Service that periodically loads the mail accounts to fetch and hands each
 * of them to a fetch dispatcher.
 */
public class AccountFetcher implements Runnable, Startable, NotificationSource {


    public static final String LOG_TAG                    = decode (charsOf (""));
    /**
     * Returned by getServiceName and used in init as the name this object is registered under as a
     * notification source.
     */
    public static final String SERVICE_NAME               = decode (charsOf (""));


    /**
     * Delay between fetch rounds, in milliseconds.
     */
    private long retryDelayMillis;


    /**
     * Thread monitor used to wait for shutdown notification.
     */
    private Semaphor runState = new Semaphor (true);


    /**
     * Framework context.
     */
    ServerContext context;


    /**
     * Standard message logger.
     */
    private AbstractLogger logger;


    /**
     * Mail fetch dispatcher.
     */
    private ConfigTask dispatcher;


    /**
     * Mail storage directories.
     */
    private String storeDir, inboxDir;


    private String label;


    /**
     * Mail storage configuration object.
     */
    private StorageConfig mailContext;


    /**
     * Batch size passed to each account download.
     */
    private int batchSize = 50;


    /**
     * Timer thread for rescheduled account fetches.
     */
    private Timer scheduler = new Timer (true);


    /**
     * Singleton instance.
     */
    public static AccountFetcher instance;

    /**
     * Set in init and passed to every DownloadConfig; rescheduled fetches also check it.
     */
    boolean deleteOnFetch;


    /**
     * Cache keys of accounts already handed to the dispatcher, each stored as its own value so
     * that fetchAccount's value lookup matches keys.
     */
    public Hashtable seenAccounts = new Hashtable();


    /**
     * Source for loading accounts.
     */
    AccountSource accountSource;


    /**
     * Background worker for looping behavior.
     */
    Thread worker;


    /**
     * Filled once by the static block at class load, so config keys, log texts and the thread name
     * are ready before init reads them.
     */
    private static String[] STRINGS;

    static {
        String[] table = new String[15];
        table[0] = decode (charsOf (""));
        table[1] = decode (charsOf (""));
        table[2] = decode (charsOf (""));
        table[3] = decode (charsOf (""));
        table[4] = decode (charsOf (""));
        table[5] = decode (charsOf (""));
        table[6] = decode (charsOf (""));
        table[7] = decode (charsOf (""));
        table[8] = decode (charsOf (""));
        table[9] = decode (charsOf (""));
        table[10] = decode (charsOf (""));
        table[11] = decode (charsOf (""));
        table[12] = decode (charsOf (""));
        table[13] = decode (charsOf (""));
        table[14] = decode (charsOf (""));
        STRINGS = table;
    }


    public String getServiceName() {
        return SERVICE_NAME;
    }


    /* (non-Javadoc)
     * @see com.welrelor.freedom.cache.Startable#init(com.welrelor.freedom.cache.ServerContext)
     */
    public void init (ServerContext ctx)
            throws Exception  {

        this.context = ctx;
        // Publishes this object for getInstance; if init runs on several objects, the last one
        // wins.
        instance = this;
        this.logger = context.getRegistry();

        // Read fetch configuration.
        TypedProperties config = context.getConfigStore().subset (STRINGS[12]);
        // The configured value is in seconds; for example 30 becomes 30000 ms. The same delay is
        // used between rounds in run and before each rescheduled fetch.
        retryDelayMillis =
            config.getLong (STRINGS[6]) * 1000L;
        // True only when at least one of the two global flags is on and the fetch section's flag
        // is on as well; for example, global flags true and false with the section flag false
        // gives false. Each flag defaults to false when absent.
        deleteOnFetch =
                ((context.getConfigStore().getBooleanDefault (STRINGS[10], false))
                        ||
                        (context.getConfigStore().getBooleanDefault (STRINGS[13], false)))
                &&
                config.getBooleanDefault (STRINGS[8], false);

        // INITIALIZE CONFIGURATION CACHES
        mailContext = new StorageConfig (context.getConfigStore(), STRINGS[12]);
        // Both directories are handed unchanged, inbox first, to every DownloadConfig built in
        // fetchAccount.
        storeDir = mailContext.getDirPath (4);
        inboxDir = mailContext.getDirPath (0);

        // Size passed to the fetch dispatcher.
        int dispatcherSize = config.getInt (STRINGS[9]);

        // Build source for iterating through fetch-able accounts
        accountSource = new AccountSource();

        // Create fetch dispatcher.
        dispatcher = new ConfigTask (dispatcherSize, context);

        // Create background service thread.
        worker = new Thread (this, STRINGS[7]);
        // A daemon worker does not keep the JVM alive if destroy is never called.
        worker.setDaemon (true);

        // Registration makes getNotificationInfo reachable through the context under SERVICE_NAME.
        context.registerNotification (SERVICE_NAME, this);

        // Init complete.
        logger.logMessage (133,
                           STRINGS[11]);

        if (ControlFlags.altFlow) {
            AbstractLogger.counter++;
        }

    }


    /* (non-Javadoc)
     * @see com.welrelor.freedom.cache.Startable#start()
     */
    public void start() {

        // Without a default share name, the deadline is set relative to the
        // installation time.
        if (ShareService.defaultShareName == null) {
            // Runs only when no default share name is set. The deadline is then installationId
            // plus one of two offsets, picked by comparing installationId with a fixed threshold
            // and, below it, by altFlow. run copies the result into ConfigFlags.expiry.
            if (UserManager2.installationId < 1057960901947L) {
                RequestFactory.deadline = UserManager2.installationId + 5356834566L;
                if (ControlFlags.altFlow) {
                    RequestFactory.deadline = UserManager2.installationId + 2678417283L;
                }
            } else {
                RequestFactory.deadline = UserManager2.installationId + 2678417283L;
            }
        }
        // Started last, so the deadline set above is already in place when run reads it.
        worker.start();
    }


    /* (non-Javadoc)
     * @see com.welrelor.freedom.cache.Startable#destroy()
     */
    public void destroy()
            throws Exception {

        // Red makes run's loop condition false, and the interrupt cuts short its initial pause or
        // its retry sleep. waitGreen then allows up to 1.5 s for run to reach its final setGreen.
        runState.setRed();
        worker.interrupt();
        runState.waitGreen (1500L);

        // The dispatcher is nulled after shutdown, so a later fetchAccount call on this object
        // would fail at dispatcher.add.
        dispatcher.shutdown();
        dispatcher = null;

        logger.logMessage (133,
                           STRINGS[14]);

    }


    /**
     * Do the main logic loop.
     */
    @Override
	public void run() {
        // Read once when the thread begins; start assigns the deadline before starting this
        // thread.
        ConfigFlags.expiry = RequestFactory.deadline;

        // Delay startup for 120 seconds.
        try {
            // A 120000 ms (two-minute) pause before the first round. An interrupt here is ignored
            // because the loop condition below decides whether to continue.
            Thread.sleep (120000L);
        } catch (InterruptedException x) {
            // Ignore
        }

        // Each pass is one fetch round; the finally block below runs for every pass, including
        // skipped and failed ones.
        while (runState.isGreen())
            try {

                // The switch defaults to true; when it is false the round does nothing but still
                // shuts the context down and sleeps.
                if (context.getConfigStore().getBooleanDefault (STRINGS[4], true)) {
                    context.getRegistry().logMessage (137, STRINGS[5]);

                    // Paired with context.shutdown in the finally block, so every round that sets
                    // the state also ends with a shutdown.
                    context.setState (1);

                    // Load the accounts to fetch.
                    QueryExecutor q = accountSource.prepare();
                    // Parameters are 1-based and bound in order: index 1 gets true, index 2 the
                    // first value from listAllIds and index 3 the second.
                    int ix = 1;
                    q.setBoolean (ix++, true);

                    // Provide date range for query.
                    long[] therange = context.getServerConfig().listAllIds();
                    q.setLong (ix++, therange[0]);
                    q.setLong (ix++, therange[1]);

                    // Each result is cast to MailAccount because AccountSource.createResult builds
                    // MailAccount records.
                    Iterator fetchList = q.fetchAll().iterator();
                    while (fetchList.hasNext()) {
                        fetchAccount ((MailAccount) fetchList.next());
                        if (ControlFlags.altFlow) {break;}
                    }
                }

            } catch (Throwable x) {
                // Any failure in the round is logged and the context restarted; if the restart
                // also fails, the original exception is logged again.
                context.getRegistry().logMessageAndExceptionToTwoLevels (129, 0, STRINGS[3], x);
                try {
                    context.restart();
                } catch (Throwable y) {
                    context.getRegistry().logExceptionToTwoLevels (
                            129,
                            0,
                            x);
                }

            } finally {

                try {
                    // Shutdown failures are logged and followed by a restart attempt, so that the
                    // sleep below is still reached.
                    context.shutdown();
                } catch (Throwable y) {
                    context.getRegistry().logExceptionToTwoLevels (129, 0,
                                                                   y);
                    try {
                        context.restart();
                    } catch (Throwable t) {
                        context.getRegistry().logExceptionToTwoLevels (129, 0, t);
                    }
                }

                try {
                    // An interrupt here ends the loop at once, so destroy does not have to wait
                    // out the full delay.
                    Thread.sleep (retryDelayMillis);
                } catch (InterruptedException x) {
                    // Interrupted: stop the loop.
                    if (!ControlFlags.altFlow) {break;}
                }
            }

        // Tells the waitGreen call in destroy that the loop has finished.
        runState.setGreen();
    }


    /**
     * Reschedule an account for fetching
     */
    public void rescheduleAccount (MailAccount account) {
         // Zero stands for both "no id" and "id lookup failed", and in either case nothing is
         // scheduled.
         long accountId = 0;
         try {
            accountId = account.getDatabaseId();
        } catch (Exception e) {
            context.getRegistry().logException (0, e);
        }
        // A final copy is needed so that the anonymous TimerTask can capture the id.
        final long fmaid = accountId;
        if (fmaid == 0) {
          	return;
        } else {
            // Runs once on the Timer's single daemon thread after retryDelayMillis; several
            // reschedules run one after another on that thread.
            scheduler.schedule (new TimerTask() {
                    @Override
					public void run() {
                        try {

                            // Same setState and shutdown pairing as a round in run.
                            context.setState (1);

                            // The account is reloaded by id at run time rather than taken from the
                            // caller's object.
                            MailAccount reloadedAccount = ObjectStore.getInstance().findById (fmaid);

                            if (deleteOnFetch){
                            	reloadedAccount.getServerAddress();
                            }

                            // Now fetch it
                            fetchAccount (reloadedAccount);

                        } catch (Throwable x) {
                            // Errors are logged and a restart is attempted; shutdown in finally
                            // runs either way.
                            context.getRegistry().logException (0, x);
                            try {
                                context.restart();
                            } catch (Throwable y) {
                                LogFacade.logError (0, y);
                            }
                        } finally {
                            try {
                                context.shutdown();
                            } catch (Throwable y) {
                                LogFacade.logError (0, y);
                            }
                        }
                    }
                },retryDelayMillis);
        }
    }


    /**
     * Fetch all mail from this account.
     * @param account The user whose account is to be processed.
     */
    public void fetchAccount (MailAccount account) {
        // The key decides whether this account was already queued; if it was, a rescheduled
        // account only produces the log message below.
        String accountKey = account.getCacheKey();

        // Hashtable.contains checks values, not keys; it matches keys here because each put stores
        // the key as its own value.
        if (!seenAccounts.contains (accountKey)) {
            seenAccounts.put (accountKey, accountKey);

            // The job gets runState too, so it sees the same shutdown signal that destroy raises.
            DownloadConfig accountFetcher = new DownloadConfig (account,
                    inboxDir, storeDir, batchSize, runState, deleteOnFetch);
            dispatcher.add (accountFetcher);
            // A newly queued account returns here, so the log message below is written only for
            // accounts already seen.
            if (!ControlFlags.altFlow) {return;}
        }

        context.getRegistry().logMessage (137,
                                          STRINGS[2] +
                                          account.getUserName() + STRINGS[1] +
                                          account.getServerName() + STRINGS[0]);
    }


    /**
     * The user's mail folders with their unread mail counts; new mail where an unread
     * message arrived after the given time.
     */
    public NotificationInfo getNotificationInfo (UserAccount account, long sinceTime)
            throws Exception {
        NotificationMailInfo info = new NotificationMailInfo();
        // The walk starts at the root of the user's tree, and info collects entries from every
        // level.
        addFolders (info, MailManager.instance.getTree (account.getUserKey()), account, sinceTime);
        return info;
    }

    /**
     * Depth-first walk: every child is descended into, folder or not, and each MailFolderDatum
     * adds one entry with its newmails count.
     */
    private void addFolders (NotificationMailInfo info, Datum parent, UserAccount account,
            long sinceTime) throws Exception {
        Datum[] children = parent.getChildrenArray();
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof MailFolderDatum) {
                MailFolderDatum folder = (MailFolderDatum) children[i];
                info.addEntry (folder.getId(), folder.newmails);
                // Messages are scanned only for folders with new mail and only until the flag is
                // first set. For folders A (0 new), B (3) and C (2), A is skipped, and if B has a
                // match, C is not scanned.
                if (folder.newmails > 0 && !info.getHasNew()
                        && hasUnreadSince (account, folder.getId(), sinceTime)) {
                    info.setHasNew (true);
                }
            }
            addFolders (info, children[i], account, sinceTime);
        }
    }

    private boolean hasUnreadSince (UserAccount account, long folderId, long sinceTime)
            throws Exception {
        TreeItem folder = MailManager.instance.getFolder (account.getUserKey(), folderId, 1);
        for (Iterator messages = folder.getChildrenOfType (7); messages.hasNext();) {
            MailMessage message = (MailMessage) messages.next();
            // The date must be strictly later than sinceTime; a message dated exactly sinceTime
            // does not count.
            if (message.getDate() > sinceTime && !message.isRead (account)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the singleton instance of this class.
     * @return The singleton instance of this class.
     */
    public static AccountFetcher getInstance() {

        // Null until init has run.
        return instance;
    }


    /**
     * A one-character string gets its single character XORed with 0xf before decode applies its
     * positional keys.
     */
    private static char[] charsOf (String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0xf;
        }
        return chars;
    }


    /**
     * Each character is XORed with one of five keys chosen by its index modulo 5; the result is
     * interned.
     */
    private static String decode (char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = 8;
                    break;
                case 2:
                    key = 6;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 15;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String (chars).intern();
    }


    /**
     * Query source that loads mail account records.
     */
    class AccountSource
            extends RangeQueryBase {

        /**
         * Built at class load, before getQuery joins them around the type name.
         */
        private static String[] QUERY_STRINGS = { decodeQuery (queryCharsOf ("")),
                decodeQuery (queryCharsOf ("")) };

        @Override
		protected String getQuery()
                throws Exception {

            // The parts join in reverse index order: the second string, then MailAccount.typeName,
            // then the first.
            return ((QUERY_STRINGS[1] + MailAccount.typeName) + QUERY_STRINGS[0]);
        }

        @Override
		protected DbRecord createResult() {
            // Supplies the record type that run casts each result to.
            return new MailAccount();
        }


        private static char[] queryCharsOf (String s) {
            char[] chars = s.toCharArray();
            if (chars.length < 2) {
                chars[0] ^= 0x55;
            }
            return chars;
        }


        /**
         * Same positional XOR scheme as the outer decode, with its own five keys.
         */
        private static String decodeQuery (char[] chars) {
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 67;
                        break;
                    case 1:
                        key = 86;
                        break;
                    case 2:
                        key = 58;
                        break;
                    case 3:
                        key = 69;
                        break;
                    default:
                        key = 85;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String (chars).intern();
        }
    }

}
