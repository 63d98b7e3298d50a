/*
 * Lets users verify remote IMAP credentials and then has their mail copied in the background into
 * a matching local account. authenticateAccount checks the credentials with JavaMail, creates the
 * local account, and queues an import job. scheduleImportJob queues a job without those steps. A
 * queued job goes into ImapJobQueue, whose listener turns jobSignal green. A single daemon
 * ImportWorker thread drains the queue through MailManager.imapTransfer and sleeps on jobSignal
 * when the queue is empty. init must run before start, because init sets the static context and
 * instance that every other method reads.
 */
package com.welrelor.freedom.mail2;

import com.welrelor.freedom.cache.ConfigListener;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.cache.Startable;
import com.welrelor.freedom.common.ImapImportJob;
import com.welrelor.freedom.common.ImapTransferResults;
import com.welrelor.freedom.common.Job;
import com.welrelor.freedom.common.JobListener;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.user.CommunityManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.user.UserDomain;
import com.welrelor.util.LogFacade;
import com.welrelor.util.Semaphor;
import com.welrelor.util.TextUtils;
import com.welrelor.util.ThrowingRunnable;
import com.welrelor.util.TypedProperties;

import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Session;

public class ImapImportService implements Startable
{
	/**
	 * Set by init and shared with the inner classes and the worker thread.
	 */
	static ServerContext context;
	public static ImapImportService instance;
	
	// Threading
	private ImportWorker worker;
	private Thread thread;
	/**
	 * destroy sets this red to tell the worker to stop, and the worker sets it green again as its
	 * acknowledgement before exiting.
	 */
	private Semaphor running = new Semaphor(true);
	/**
	 * While true, ensureWorker builds the thread but leaves starting it to start().
	 */
	private boolean initializing;
	// Configuration
	private boolean useTls;
	private String host;
	private int port;
	/**
	 * Group key under which this service registers its job listener with ImapJobQueue.
	 */
	public static final String jobGroup =  unscramble(scramble(""));
	
	public boolean enabled;
	
	/**
	 * Wakes the worker from its idle wait, either when a job is added or when destroy runs.
	 */
	private Semaphor jobSignal = new Semaphor();

	public String getServiceName()
	{
		return strings[4];
	}

	/**
	 * Settings are applied before the job listener is registered, so an exception from
	 * propertiesUpdated leaves the service without a listener.
	 */
	public void init(ServerContext context) throws Exception
	{
		ImapImportService.context = context;
		ImapImportService.instance = this;
		
		context.setAttribute(getServiceName(), this);

		SettingsListener listener = new SettingsListener();
		PropertyService.registerPropertiesChangeListener(listener);
		
		// Keeps the worker thread from being started until start() is called
		this.initializing = true;
		listener.propertiesUpdated();
		
		ImapJobQueue.instance.registerJobListener(jobGroup, new JobListener()
		{
			public void jobAvailable()
			{
				jobSignal.setGreen();
			}
		});
		this.initializing = false;
	}

	/**
	 * Only starts a thread that init created, which happens only when settings enabled the service
	 * at that time.
	 */
	public void start() throws Exception
	{
		if(this.thread != null)
		{
			thread.start();
			context.getRegistry().log(133,strings[3]);
		}
	}

	/**
	 * The order matters: jobSignal going green wakes an idle worker, running going red makes it
	 * exit rather than loop, and the interrupt cuts short its one-minute error pause. destroy then
	 * waits up to 30 seconds for the acknowledgement.
	 */
	public void destroy() throws Exception
	{
		if (this.thread != null)
		{
			jobSignal.setGreen();
			running.setRed();
			
			thread.interrupt();
			running.waitGreen(30000);
		}
	}

	/**
	 * Returns false only for an AuthenticationFailedException, and any other connection error
	 * propagates to the caller. A successful connect is the proof that the credentials work; after
	 * it the local account is created and the import is queued with the service-wide host, port
	 * and TLS setting.
	 */
	public boolean authenticateAccount(String userAddress, String password) throws Exception
	{
		try
		{
			Properties props = new Properties();
			String mailStoreType = null;
			if (useTls) 
			{
				props.setProperty(strings[13], strings[9]);
				props.setProperty(strings[11], strings[14]);
			}
			
			props.setProperty(strings[12], Integer.toString(port));

			// The option is added unless the config store explicitly sets this key to false.
			if (context.getConfigStore().getBooleanDefault(strings[8], true))
			{
				props.setProperty(strings[5],strings[10]);
			}

			Session session = Session.getInstance(props);
			javax.mail.Store store = session.getStore(strings[15]);
			store.connect(host, port, userAddress, password);
		}
		catch (AuthenticationFailedException ae)
		{
			LogFacade.logError(3, strings[7] + userAddress + strings[6] + host + "" + port, ae);
			return false;
		}
		
		setupAccount(userAddress, password);
		String username = userAddress;
		if(username.indexOf('@') == -1) username = username + "" + UserDomain.getDefaultDomainName();
		queueImport(username, host, port, userAddress, password, useTls);
		
		return true;
	}
	
	
	
	/**
	 * Builds the local address as username@domainName from the key and queues the job with
	 * caller-supplied server details instead of the configured ones.
	 */
	public void scheduleImportJob(UserKey user, String host, int port, String login, String password, boolean requireTLS) throws Exception
	{
		queueImport(user.username + '@' + user.domainName, host, port, login, password, requireTLS);
	}
	
	
	
	/**
	 * The worker is made to exist first so that a job is never queued with nothing to run it. The
	 * insert itself runs later on a scheduled task, so this method returns before the job is
	 * stored.
	 */
	private void queueImport(String userAddress, String host, int port, String login, String password, boolean requireTLS) throws Exception
	{
		ensureWorker();
		final ImapImportJob job = new ImapImportJob(userAddress, host, port, login, password, requireTLS);

		context.scheduleTask(2, new ThrowingRunnable()
		{
			public void run() throws Exception
			{
				ImapJobQueue.instance.addJob(job);
			}
		}, false);
	}

	/**
	 * The part before the first '@' becomes the account name and the part after it picks the
	 * domain. Without an '@', the default domain is used unless ConfigFlags.active. The quota
	 * comes from config in megabytes, with -1 meaning none. For example, 100 becomes 104,857,600
	 * bytes and the second limit becomes 125,829,120 bytes, which is 1.2 times the quota.
	 */
	private void setupAccount(String userAddress, String password) throws Exception
	{
		String name = userAddress;
		long domain;
		
		if(userAddress.indexOf('@') == -1) //No domain
		{
			domain = UserDomain.getDefaultDomainId();
			if(ConfigFlags.active)
			{
				String[] parts = TextUtils.splitAtFirst(userAddress,'@');
				domain = context.getServerConfig().getCountByName(parts[1]);
				name = parts[0];
			}
		}
		else //Domain given
		{
			String[] parts = TextUtils.splitAtFirst(userAddress,'@');
			domain = context.getServerConfig().getCountByName(parts[1]);
			name = parts[0];
		}
		
		CommunityManager org = context.getServerConfig().getOwnedLinkByName(strings[2], domain);
		
		double quota = context.getConfigStore().subset(strings[1]).getLongDefault(strings[0], -1);
		// Leaves -1 as is so that the no-quota marker is not scaled.
		quota =  quota == -1 ? quota : quota * 1024 * 1024; // from MBs to Bs
		double relieve;
		if(quota == -1)
		{
			relieve = -1;
			if(ConfigFlags.active) relieve = quota * 1.2; // 20% extra space
		}
		else relieve = quota * 1.2; // 20% extra space
		context.getServerConfig().createAccount(org, name, password, (long)quota, (long)relieve, 89L);
	}

	/**
	 * The thread is created at most once. It is a daemon thread, so it does not keep the JVM
	 * alive, and outside init it starts at once.
	 */
	private void ensureWorker()
	{
		if (this.worker == null)
		{
			this.worker = new ImportWorker();
			this.thread = new Thread(worker, strings[16]);
			thread.setDaemon(true);
			if(!initializing)
			{
				thread.start();
				context.getRegistry().log(133,strings[3]);
			}
		}
	}
	
	/**
	 * The loop repeats until destroy has turned running red and the worker has woken from an idle
	 * wait.
	 */
	private class ImportWorker implements Runnable
	{
		private static String[] strings = {unscramble(scramble("")),
				unscramble(scramble("")),
				unscramble(scramble("")),
				unscramble(scramble("")),
				unscramble(scramble("")),
				unscramble(scramble("")),
				unscramble(scramble("")),
				unscramble(scramble("")),
				unscramble(scramble(""))};

		public void run()
		{
			while(true)
			{
				String remoteUsername = null;
				Job job=null;
				try
				{
					context.setState(2);
					job = ImapJobQueue.instance.getNextJob(strings[5]);
					if (job != null)
					{
						// Wraps the generic queue entry to read the import details that were
						// stored in its properties.
						ImapImportJob info = new ImapImportJob(job);
						remoteUsername = info.getRemoteUsername();
						String remotePassword = info.getRemotePassword();
						String host = info.getImapServer();
						int port = info.getImapPort();
						boolean requireTLS = info.getSSL();
						
						UserAccount user = context.getServerConfig().findByName(info.getLocalUserAccount());
						
						LogFacade.log(133, strings[3] + user.getDisplayName() + strings[2] + host + "" + port);
						ImapTransferResults results = MailManager.instance.imapTransfer(user.getUserKey(), host, port, remoteUsername, remotePassword, requireTLS);
						LogFacade.log(133, strings[8] + user.getDisplayName() + strings[2] + host + "" + port + strings[0] + results.getNumMessages() + strings[1] + results.getNumFolders() + strings[4] + results.getNumErrors() + strings[6]);
						
						// Mark job as complete
						ImapJobQueue.instance.jobCompleted(job);
						// Goes straight back for the next job without waiting, so a backlog is
						// drained in one pass. The finally block still runs on each continue.
						continue;
					}
					// This path is reached only when the queue returned no job.
					context.shutdown();
					jobSignal.setRed();
					// The wait ends early when a job is added or destroy runs, and otherwise after
					// two minutes, which triggers a fresh poll.
					jobSignal.waitGreen(120000); // wait up to two minutes for a new job
					if(running.isGreen()) // still running
						continue;
					running.setGreen(); // told to stop: report back to destroy()
					break;
				}
				catch(Throwable t)
				{
					// remoteUsername stays null if the failure happened before a job was read.
					LogFacade.logAt(0, 133, strings[7] + remoteUsername + ')', t);
					try
					{
						context.restart();
					}
					catch(Exception e)
					{
						LogFacade.logError(0, e);
					}
					// An interrupt from destroy ends this pause early and is swallowed, so the
					// loop carries on to its idle wait.
					try {Thread.sleep(60000);} catch (InterruptedException e) {} // pause before going on
					try
					{
						if(job != null)
						{
							context.setState(2);
							// Marks the failed job completed so that it is not picked up again on
							// the next pass and retried without end.
							ImapJobQueue.instance.jobCompleted(job); // drop the failed job
						}
					}
					catch(Throwable tt)
					{
						LogFacade.logError(0, tt);
					}
				}
				finally
				{
					try
					{
						// Runs after every iteration, whether it ended by success, continue, break
						// or error.
						context.shutdown();
					}
					catch(Exception e)
					{
						LogFacade.logError(0, e);
					}
				}
			}
			return;
		}
		
		private static char[] scramble(String s)
		{
			char[] chars = s.toCharArray();
			if(chars.length < 2) chars[0] = (char)(0x13 ^ (int)chars[0]);
			return chars;
		}
		
		/**
		 * XORs each character with a key that cycles every five positions and returns the interned
		 * result. The same key cycle applied twice restores the input.
		 */
		private static String unscramble(char[] chars)
		{
			for (int i = 0, j = chars.length; i < j; i++)
			{
				int key;
				switch(i % 5)
				{
				case(0): key = (int)'D'; break;
				case(1): key = 0x10; break;
				case(2): key = (int)'b'; break;
				case(3): key = 0x10; break;
				default: key = 0x13; break;
				}
				chars[i] = (char)(chars[i] ^ key);
			}
			return new String(chars).intern();
		}
	}

	/**
	 * Reapplies the settings whenever properties change, and also once from init. Host, port and
	 * TLS are only reloaded while the service is enabled, so turning it off keeps the last values.
	 */
	private class SettingsListener implements ConfigListener
	{
		private static String[] strings = {unscramble(scramble("")),
				unscramble(scramble("")),
				unscramble(scramble("")),
				unscramble(scramble("")),
				unscramble(scramble(""))};

		public void propertiesUpdated() throws Exception
		{
			enabled = context.getConfigStore().getBooleanDefault(strings[0], false);
			if(enabled)
			{
				if(context.getServerConfig().isReady()) throw new Exception(strings[1]);
				host = context.getConfigStore().getString(strings[4]);
				// Falls back to 143, the standard IMAP port.
				port = context.getConfigStore().getIntDefault(strings[3], 143);
				useTls = context.getConfigStore().getBooleanDefault(strings[2], false);
				ensureWorker();	
			}
		}
		
		/**
		 * Accepts any properties without checking them.
		 */
		public void validate(TypedProperties p) throws Exception {}
		
		private static char[] scramble(String s)
		{
			char[] chars = s.toCharArray();
			if(chars.length < 2) chars[0] = (char)(0x77 ^ (int)chars[0]);
			return chars;
		}
		
		private static String unscramble(char[] chars)
		{
			for (int i = 0, j = chars.length; i < j; i++)
			{
				int key;
				switch(i % 5)
				{
				case(0): key = (int)'l'; break;
				case(1): key = (int)'d'; break;
				case(2): key = (int)'&'; break;
				case(3): key = 0x1d; break;
				default: key = (int)'w'; break;
				}
				chars[i] = (char)(chars[i] ^ key);
			}
			return new String(chars).intern();
		}
	}
	
	/**
	 * A 17-entry string table filled once at class load. The nested classes keep their own tables
	 * with their own key cycles.
	 */
	private static String[] strings = new String[17];
	static
	{
		strings[0] = unscramble(scramble(""));
		strings[1] = unscramble(scramble(""));
		strings[2] = unscramble(scramble(""));
		strings[3] = unscramble(scramble(""));
		strings[4] = unscramble(scramble(""));
		strings[5] = unscramble(scramble(""));
		strings[6] = unscramble(scramble(""));
		strings[7] = unscramble(scramble(""));
		strings[8] = unscramble(scramble(""));
		strings[9] = unscramble(scramble(""));
		strings[10] = unscramble(scramble(""));
		strings[11] = unscramble(scramble(""));
		strings[12] = unscramble(scramble(""));
		strings[13] = unscramble(scramble(""));
		strings[14] = unscramble(scramble(""));
		strings[15] = unscramble(scramble(""));
		strings[16] = unscramble(scramble(""));
	}
	
	private static char[] scramble(String s)
	{
		char[] chars = s.toCharArray();
		if(chars.length < 2) chars[0] = (char)(0x7e ^ (int)chars[0]);
		return chars;
	}
	
	private static String unscramble(char[] chars)
	{
		for (int i = 0, j = chars.length; i < j; i++)
		{
			int key;
			switch(i % 5)
			{
			case(0): key = (int)'y'; break;
			case(1): key = (int)'z'; break;
			case(2): key = (int)','; break;
			case(3): key = (int)'H'; break;
			default: key = (int)'~'; break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
