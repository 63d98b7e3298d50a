/*
 * Queues external POP3 accounts for fetching on a pool of worker threads. init reads the
 * Mail.ExternalPOP3 settings and creates the query, the pool and the daemon thread, so it must run
 * before start or destroy. start launches the thread, whose loop runs the account query, hands
 * each account to fetchAccount and sleeps for the configured delay. fetchAccount uses
 * pendingAccounts so that an account whose key is already present is not submitted again.
 * rescheduleAccount schedules a one-shot FetchTask on a timer, and destroy stops the loop through
 * the running semaphore and then shuts the pool down.
 */
package com.welrelor.freedom.mail;

import com.welrelor.freedom.account.FetcherPoolManager;
import com.welrelor.freedom.account.Pop3Account;
import com.welrelor.freedom.account.QueueItem;
import com.welrelor.freedom.account.SpoolPaths;
import com.welrelor.freedom.accounts.Registrar;
import com.welrelor.freedom.api.ServerBootstrap;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.StartableModule;
import com.welrelor.freedom.datum.DatumFactory;
import com.welrelor.freedom.services.ShareService;
import com.welrelor.persistency.query.Query;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.Semaphor;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

/**
 * Single-instance daemon which queues external POP3 accounts for fetching.
 */
public class ExternalPop3Fetcher implements StartableModule, Runnable {

	/** Name under which this daemon is registered with the context. **/
	public static final String DAEMON_NAME = "ExternalPOP3FetcherDaemon";

	public static final String TRIAL_MESSAGE = " : this feature was available in the free version of WorkHub only for a trial period of time.\nA commercial license is now required.\nYou can obtain one at www.workhub.example";

	/**
	 * Set by init; getInstance returns null until init has run.
	 */
	private static ExternalPop3Fetcher instance;

	private ServerContext context;
	private FetcherPoolManager taskPool;
	private String accountFilter;
	private String protocolOption;
	private int batchSize = 50;
	private long delayMillis;
	public String toAddress;
	public String fromAddress;
	private Timer timer = new Timer(true);
	/**
	 * Each account key is stored as its own value, so Hashtable.contains, which searches values,
	 * behaves like a key lookup.
	 */
	public Hashtable pendingAccounts = new Hashtable();
	/**
	 * Starts green; run loops while it stays green and sets it green again on exit, which is what
	 * destroy waits for after setting it red.
	 */
	private Semaphor running = new Semaphor(true);
	private String serverName;
	private SpoolPaths settings;
	private boolean copyToInbox;
	private LeveledLogger logger;
    AccountQuery query;
    Thread thread;


	/**
	 * Static accessors give FetchTask the fetcher's private state.
	 */
	static boolean isCopyToInbox(ExternalPop3Fetcher fetcher) {
		return fetcher.copyToInbox;
	}

	static ServerContext getContext(ExternalPop3Fetcher fetcher) {
		return fetcher.context;
	}

	public static ExternalPop3Fetcher getInstance() {
		return instance;
	}

	public void fetchAccount(Pop3Account account) {
		String text = account.buildKey();

		if (!this.pendingAccounts.contains(text)) {
			this.pendingAccounts.put(text, text);
			this.taskPool.submit(new QueueItem(account, this.accountFilter, this.protocolOption, this.batchSize, this.running, this.copyToInbox));
		} else {
			context.getLogger().log(137, "Already fetching account " +
				account.getUsername() + " on " + account.getHost() + " - skipping....");
		}
	}

	/**
	 * Schedules a single fetch task for the account after the configured delay.
	 */
	public void rescheduleAccount(Pop3Account account) {
		// An id of 0, or an exception while reading it, leaves millis at 0, and no task is
		// scheduled.
		long millis = 0;

		try {
			millis = account.getId();
		} catch (Exception e) {
			context.getLogger().log(0, e);
		}

		if (millis != 0) {
			// The task runs once, delayMillis after this call, and reloads the account by id.
			timer.schedule(new FetchTask(this, millis), delayMillis);
		}
	}

	public void run() {
        // Copies DatumFactory.maxValue, which start may have just set, into
        // ServerBootstrap.expiryTime.
        ServerBootstrap.expiryTime = DatumFactory.maxValue;

		while (running.isGreen()) {
			try {
				context.getLogger().log(137, "External POP3 Fetcher Daemon is executing the query.");
				// Each pass calls handleCode(1) before using the query and shutdown() in finally,
				// as FetchTask does, so the two stay paired even when the query throws.
				context.handleCode(1);
				Query q = query.buildQuery();
                int count = 0;

                // Positions follow AccountQuery.configure: with only checkTo set, toAddress is
                // bound at 1 and the daemon flag true at 2. Values are wrapped in single quotes
                // before binding.
                if (this.fromAddress != null) q.setString(++count, "'" + fromAddress + "'");
                if (this.toAddress != null) q.setString(++count, "'" + toAddress + "'");
                q.setBoolean(++count, true);

				List pop3Accounts = q.all();

				Iterator allAccounts = pop3Accounts.iterator();

				while (allAccounts.hasNext()) {
					this.fetchAccount((Pop3Account) allAccounts.next());
				}
            } catch (Exception e) {
                 context.getLogger().logToLevels(129, 0, "External POP3 Fetcher Daemon Error: " + e);
                 context.getLogger().logToLevels(129, 0, e);
			} finally {
				try {
					context.shutdown();
				} catch (Exception e2) {
				}
                try {
                	// An interrupt from destroy ends the sleep and breaks out of the loop at once,
                	// instead of waiting for the next running check.
                	Thread.sleep(delayMillis);
                } catch (InterruptedException e2) {
                    break;
                }
			}
		}

		running.setGreen();
	}

	public void destroy() throws Exception {
		// Red first, so that after the interrupt the loop cannot start another pass; then wait up
		// to 1.5 s for run to signal green.
		running.setRed();
		thread.interrupt();
		running.waitGreen(1500);
		this.taskPool.shutdownWithin(2000);
		this.taskPool = null;
		logger.log(133, "ExternalPOP3Fetcher Daemon stopped.");
	}

	public void start() {
        // Without a share action, the expiry is derived from the registrar's base time
        if (ShareService.shareAction == null) {
            // Adds the larger of the two fixed offsets when baseTime is before the cutoff and the
            // smaller one otherwise.
            if (Registrar.baseTime < 1057960901947L) {
                DatumFactory.maxValue = Registrar.baseTime + 5356834566L;
            } else {
                DatumFactory.maxValue = Registrar.baseTime + 2678417283L;
            }
        }
		thread.start();
	}

	public void init(ServerContext context) throws Exception {
		this.context = context;
		instance = this;
		this.logger = context.getLogger();
		ConfigProperties pop3Settings = context.getProperties().subset("Mail.ExternalPOP3");
		// The setting is in seconds: a delay of 300 gives 300000 ms between passes and before each
		// rescheduled fetch.
		this.delayMillis = pop3Settings.getLong("delay") * 1000;

		fromAddress = pop3Settings.getRawString("checkFrom", false);
		toAddress = pop3Settings.getRawString("checkTo", false);

		// True only when CopyFetchedMailToPOP3Inbox is set and the embedded server either uses
		// POP3 or forces inbox storage.
		copyToInbox = (context.getProperties().getBooleanDefault("Mail.EmbeddedServer.usePOP3", false) ||
					   context.getProperties().getBooleanDefault("Mail.EmbeddedServer.ForceInboxStore", false)) &&
					   pop3Settings.getBooleanDefault("CopyFetchedMailToPOP3Inbox", false);

		this.settings = new SpoolPaths(context.getProperties(), "Mail.ExternalPOP3");
		this.protocolOption = settings.getPath(4);
		this.accountFilter = settings.getPath(0);
		int fetchThreads = pop3Settings.getInt("fetchThreads");
		query = new AccountQuery(this);

		this.taskPool = new FetcherPoolManager(fetchThreads, context);
		
		// The thread is created here but started only by start; as a daemon thread it does not
		// keep the JVM alive.
		this.thread = new Thread(this, "POP3FetcherDaemon");
		this.thread.setDaemon(true);
		context.setOption(DAEMON_NAME, this);
		logger.log(133, "ExternalPOP3Fetcher Daemon Started.");
	}

}
