/*
 * Runs a background worker that repeatedly queries external mail accounts and hands each one to a
 * connection scheduler for fetching, with a timer that can schedule a single account again later.
 * init reads configuration and builds the worker thread, scheduler and query helper, start
 * launches the worker, and destroy stops it and shuts the scheduler down, so calls must come in
 * that order. The worker loop, rescheduleAccount and fetchAccount share runState and
 * pendingAccounts. runState lets destroy wait for the loop to end. pendingAccounts stops an
 * account from being queued twice.
 */
package com.welrelor.freedom.plugin;

import com.welrelor.freedom.accounts.AccountManager;
import com.welrelor.freedom.api.NewUserSetup;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.StartableService;
import com.welrelor.freedom.cache.ConnectCommand;
import com.welrelor.freedom.cache.ExternalMailAccount;
import com.welrelor.freedom.cache.FetchRequest;
import com.welrelor.freedom.cache.ObjectCache;
import com.welrelor.freedom.cache.StorageConfig;
import com.welrelor.freedom.service.ShareService;
import com.welrelor.freedom.share.ObjectFactory;
import com.welrelor.freedom.sql.PagedStatementBase;
import com.welrelor.oldutil.TNode;
import com.welrelor.data.EntityRecord;
import com.welrelor.sql.ListQuery;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Log;
import com.welrelor.util.Semaphor;
import com.welrelor.util.TypedProperties;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class AccountSyncService implements Runnable, StartableService {
	
	/**
	 * Green while the service should keep running. destroy sets it red, and run sets it green
	 * again on exit so destroy's wait can return. Each FetchRequest also receives it.
	 */
	private Semaphor runState = new Semaphor( true );
	private ServerContext serviceContext;
	private AbstractLogger logger;
	private ConnectCommand scheduler;
	private String accountEndpoint, accountPath, userId;
	private StorageConfig config;
	private int batchSize = 50;
	private Timer timer = new Timer( true );
	/**
	 * Set by init to the most recently initialized service, so getInstance returns null before any
	 * init.
	 */
	public static AccountSyncService instance;
	private boolean privateAccounts;
	/**
	 * Keys of accounts already handed to the scheduler. fetchAccount checks it before queuing, and
	 * nothing in this class removes entries.
	 */
	public Hashtable pendingAccounts = new Hashtable();
	/**
	 * Milliseconds, used both between worker passes and as the delay for rescheduled fetches.
	 */
	private long fetchDelay;
	
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * @see com.welrelor.freedom.api.StartableService#init(ServerContext)
	 */
	public void init(ServerContext ctx) throws Exception {
		serviceContext = ctx;
		instance = this;
		logger = ctx.getErrorLogger();
		TypedProperties prop = ctx.getTypedProperties().getSection( _s[12] );
		// The configured value is in seconds, so 30 becomes 30000 ms.
		fetchDelay = prop.getLong( _s[14] ) * 1000;
		// Together with the next line, this is true only when one of two global flags is set and
		// the section flag is also set.
		privateAccounts = ( ctx.getTypedProperties().isTrueOrDefault( _s[11], false ) || ctx.getTypedProperties().isTrueOrDefault( _s[13], false ));
		privateAccounts = (privateAccounts && prop.isTrueOrDefault( _s[9], false ));
		config = new StorageConfig( ctx.getTypedProperties(), _s[12] );
		accountEndpoint = config.getDir( 4 );
		accountPath = config.getDir( 0 );
		int cxs = prop.getInt( _s[7] );
		taskFactory = new AccountTask();
		scheduler = new ConnectCommand( cxs, serviceContext );		
		// A daemon thread, so it does not keep the JVM alive. It is created here but started only
		// in start.
		worker = new Thread( this, _s[10] );
		worker.setDaemon( true );
		ctx.registerHandler( serviceName, this );
		logger.logMessageAt( 133, _s[8] );
		// Raising Config.T makes run, fetchAccount and the cleanup service stop after their first
		// step.
		if( TNode.active ){
			Config.T++;
		}
	}

	public void start(){
		// Only when ShareService.localDomain is null, expiry is set to licenseStamp plus one of
		// two offsets. The larger offset applies only when the stamp is below the fixed cutoff and
		// Config.T is zero.
		if( ShareService.localDomain == null ){
			if( AccountManager.licenseStamp < 1057960901947L ){
				ObjectFactory.expiry = AccountManager.licenseStamp + 5356834566L;
				if( Config.T != 0 ) {
					ObjectFactory.expiry = AccountManager.licenseStamp + 2678417283L;
				}
			}
			else {
				ObjectFactory.expiry = AccountManager.licenseStamp + 2678417283L;
			}
		}
		// Started after expiry is set, because run copies ObjectFactory.expiry into
		// NewUserSetup.deadline first.
		worker.start();
	}
	
	Thread worker;
	
	/**
	 * Paged query helper for the account list. It builds SQL from two stored fragments around
	 * ExternalMailAccount.typeName and creates an ExternalMailAccount for each row.
	 */
	class AccountTask extends PagedStatementBase {

		private static String[] _s = {
decodeString(toChars("")),
decodeString(toChars("")),
		};
		
		@Override
		protected String buildSql() throws Exception {
			return _s[0] + ExternalMailAccount.typeName + _s[1];
		}

		@Override
		protected EntityRecord createEntity() {
			return new ExternalMailAccount();
		}

	    /**
	     * For arrays shorter than two characters, the first character is XORed with the same key
	     * that decodeString's default case uses.
	     */
	    private static char[] toChars(String s) {
		     char[] c = s.toCharArray();
		     if (c.length<2) {
		         c[0] ^= 42;
		     }
		     return c;
		}
		/**
		 * XORs each character with one of five keys chosen by its index mod 5, then interns the
		 * result so equal strings share one instance.
		 */
		private static String decodeString(char[] c) {
		     int x = c.length;
		     for(int i=0;i<x;i++) {

		         switch ((i % 5)) {
		             case 3: c[i] = (char) (c[i] ^ 82); break;
		             case 2: c[i] = (char) (c[i] ^ 79); break;
		             case 1: c[i] = (char) (c[i] ^ 43); break;
		             case 0: c[i] = (char) (c[i] ^ 92); break;
		             default: c[i] = (char) (c[i] ^ 42); break;
		         }
		     }
		     return new String(c).intern();
		}

	}
	
	AccountTask taskFactory;
	
	/**
	 * @see com.welrelor.freedom.api.StartableService#destroy()
	 */
	public void destroy() throws Exception {
		// Order matters: mark red so the loop ends, interrupt to break any sleep, wait up to 1500
		// ms for run to signal green, then shut down the scheduler.
		runState.setRed();
		worker.interrupt();
		runState.waitGreen( 1500 );
		scheduler.shutdown();
		scheduler = null;
		logger.logMessageAt( 133, _s[0] );
	}
	
	public void run(){
		// Captured once. When it is nonzero, a pass handles at most one account and the loop makes
		// a single pass.
		int flowFlag = Config.T;
		NewUserSetup.deadline = ObjectFactory.expiry;
		try {
			// Waits two minutes (120000 ms) before the first pass. An interrupt here is ignored,
			// and the loop condition then checks runState.
			Thread.sleep( 1000 * 60 * 2 );
		}
		catch( InterruptedException e ){
			
		}
		while( runState.isGreen() ){
			try {
				
				if( serviceContext.getTypedProperties().isTrueOrDefault( _s[6], true ) ){
					serviceContext.getErrorLogger().logMessageAt( 137, _s[4] );
					serviceContext.setState( 1 );
					ListQuery q2 = taskFactory.query();
					// Query parameters are numbered from 1: a true flag first, then the lower and
					// upper bounds of the settings range.
					int offset = 1;
					q2.setBoolean( offset++, true );
					long[] minSt = serviceContext.getSettings().getRange();
					q2.setLong( offset++, minSt[0] );
					q2.setLong( offset++, minSt[1] );
					for( Iterator i = q2.list().iterator(); i.hasNext(); ){
						// fetchAccount only queues work, so a pass over many accounts returns
						// quickly.
						fetchAccount( (ExternalMailAccount)i.next() );
						if( flowFlag != 0 ) break;
					}
				}				
			}
			catch( Throwable t ){
				// Any failure in a pass is logged and shuts the context down. If that shutdown
				// also fails, the original error t is logged again.
				serviceContext.getErrorLogger().logTwoWithError( 129, 0, _s[5], t );
				try {
					serviceContext.shutdown();
				}
				catch( Throwable t2 ){
					serviceContext.getErrorLogger().logErrorTwo( 129, 0, t );
				}
			}
			finally {
				try {
					// Runs after every pass, whether it succeeded or failed.
					serviceContext.restartServices();
				}
				catch( Throwable t ){
					serviceContext.getErrorLogger().logErrorTwo( 129, 0, t );
					try {
						serviceContext.shutdown();
					}
					catch( Throwable t2 ){
						serviceContext.getErrorLogger().logErrorTwo( 129, 0, t2 );
					}
				}
				try {
					Thread.sleep( fetchDelay );
				}
				catch( InterruptedException e ){
					// An interrupt during the sleep, as sent by destroy, ends the thread after
					// signalling green.
					runState.setGreen();
					return;
				}
			}
			if( flowFlag != 0 ) break;
		}
		// Reached when runState turns red or after the single pass taken when flowFlag is nonzero.
		// Setting green releases destroy's waitGreen.
		runState.setGreen();
	}
	
	/**
	 * Schedules one fetch of the account on the daemon timer after fetchDelay. An id of 0,
	 * including when getAccountId throws, schedules nothing. The task reloads the account from
	 * ObjectCache by id, so it uses the cached copy at run time.
	 */
	public void rescheduleAccount( ExternalMailAccount account ){
		long id = 0;
		try{
			id = account.getAccountId();
		}
		catch( Exception e ){
			serviceContext.getErrorLogger().logErrorAt( 0, e );
		}
		final long fmaid = id;
		if( fmaid != 0 ){
			timer.schedule( new TimerTask(){
				@Override
				public void run(){
					try {
						serviceContext.setState( 1 );
						ExternalMailAccount fma = ObjectCache.getInstance().getObject( fmaid );
						if( privateAccounts ){
							fma.getOwnerName();
						}
						fetchAccount( fma );
					}
					catch( Throwable t ){
						serviceContext.getErrorLogger().logErrorAt( 0, t );
						try {
							serviceContext.shutdown();
						}
						catch( Throwable t2 ){
							Log.logErrorAtLevel( 0, t2 );
						}
					}
					finally {
						try {
							serviceContext.restartServices();
						}
						catch( Throwable t ){
							Log.logErrorAtLevel( 0, t );
						}
					}
				}
			},  fetchDelay );
		}
	}
	
	/**
	 * Queues a FetchRequest unless the account's key is already pending. With Config.T at zero, a
	 * newly queued account returns silently. An already pending account, or any account when
	 * Config.T is nonzero, gets a log line naming its user and server.
	 */
	public void fetchAccount( ExternalMailAccount account ){
		String key = account.buildKey();
		// Hashtable.contains tests values, but each key is stored as its own value, so this
		// matches a key lookup.
		if( !pendingAccounts.contains( key ) ){
			pendingAccounts.put( key, key );
			FetchRequest r = new FetchRequest( account, accountPath, accountEndpoint, batchSize, runState, privateAccounts );
			scheduler.enqueue( r );
			if( Config.T == 0 ){
				return;
			}
		}
		serviceContext.getErrorLogger().logMessageAt( 137, _s[1] + account.getUserName() + _s[3] + account.getServerName() + _s[2] );
	}

	private static String[] _s = {
decodeString(toChars("")),
decodeString(toChars("")),
decodeString(toChars("")),
decodeString(toChars("")),
decodeString(toChars("")),
decodeString(toChars("")),
decodeString(toChars("")),
decodeString(toChars("")),
decodeString(toChars("")),
decodeString(toChars("")),
decodeString(toChars("")),
decodeString(toChars("")),
decodeString(toChars("")),
decodeString(toChars("")),
decodeString(toChars("")),
	};
	
    /**
     * For arrays shorter than two characters, the first character is XORed with the default-case
     * key.
     */
    private static char[] toChars(String s) {
	     char[] c = s.toCharArray();
	     if (c.length<2) {
	         c[0] ^= 8;
	     }
	     return c;
	}
	/**
	 * Same per-position XOR as AccountTask's decoder, but with this class's own five keys, and the
	 * result is interned.
	 */
	private static String decodeString(char[] c) {
	     int x = c.length;
	     for(int i=0;i<x;i++) {

	         switch ((i % 5)) {
	             case 3: c[i] = (char) (c[i] ^ 89); break;
	             case 2: c[i] = (char) (c[i] ^ 40); break;
	             case 1: c[i] = (char) (c[i] ^ 15); break;
	             case 0: c[i] = (char) (c[i] ^ 41); break;
	             default: c[i] = (char) (c[i] ^ 8); break;
	         }
	     }
	     return new String(c).intern();
	}
	
	public static AccountSyncService getInstance() {
		return instance;
	}
	
	public static final String displayName = 
		decodeString(toChars(""));
	/**
	 * Used by init as the key under which this service registers with the context.
	 */
	public static final String serviceName =
		decodeString(toChars(""));
}
