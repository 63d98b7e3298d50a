/*
 * Bootstraps and holds the mail server. The constructor reads ServerSettings' properties and
 * builds the queue spool, the MX lookup, the worker pools, the queue runners and the optional SMTP
 * and POP3 daemons. It then registers itself as a process-wide singleton that other classes reach
 * through getInstance. init must run after construction to start the threads, and shutdown stops
 * the delivery runner and the listening daemons. Other package classes read its package-private
 * fields (settings, queueStore, deliveryRunner, housekeeper) directly, while the small wrappers
 * here forward logging to LeveledLogger and queries to ServerSettings.
 */
package com.welrelor.mail.daemon;

import com.welrelor.mail.WorkerPool;
import com.welrelor.mail.encoding.MailInfo;
import com.welrelor.mail.encoding.Recipient;
import com.welrelor.mail.encoding.StoredMessage;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.LeveledLogger;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;

public class MailServer {

	/**
	 * Log level codes handed to LeveledLogger by callers; MessageDelivery logs bounces under
	 * CODE_151 and remote delivery under CODE_152.
	 */
	public final static int CODE_150=150;
	public final static int CODE_151=151;
	public final static int CODE_152=152;
	public final static int CODE_149=149;
	public final static int CODE_142=142;
	public final static int CODE_148=148;

	private ConfigProperties properties;
	private LeveledLogger logger;
	
	public ConfigProperties getProperties() {
		return properties;
	}

	/**
	 * Delegates to ServerSettings.scan; MessageDelivery treats a non-null result as an infected
	 * file.
	 */
	public String scanMessage(String file) {
		return settings.scan(file);
	}
	
	public boolean virusScanEnabled() {
		return settings.useVirusScan();
	}
	
	//Note that queueName should be just the name of the queue
	public void deleteFile(String queueName, String file) throws Exception {
		// A null directory or null file name makes this a no-op, and a file that does not exist is
		// not an error; only a failed delete of an existing file throws.
		File bdir=queueStore.ensureDirectory(queueName);
		if(bdir!=null && file!=null) {
			File f=new File(bdir, file);
			if(f.exists() &&
				   !f.delete()) {
				throw new Exception("Could not delete "+f.getAbsolutePath());
			}
		}
	}
	
	public void deleteFromQueue(String file) throws Exception {
		// The argument goes unchanged to MailSpool.clearFolder, which decides what is removed.
		queueStore.clearFolder(file);
	}
	
	void logError(int level, String comment, Throwable e) {
		// Writes the comment and then the throwable as two separate entries at the same level,
		// both with 0 as the second argument; logDebug passes 3 there instead.
		logger.logToLevels(level,
	    		0,
				comment);
		logger.logToLevels(level, 
				 0,
				 e);
	}
	
	void logInfo(int level, String comment) {
		logger.logToLevels(level, 0,
				comment);
	}
	
	void logWithException(int level, String comment, Throwable e) {
		// Unlike logError, message and throwable go out in a single LeveledLogger.log call.
		logger.log(level, comment, e);
	}
	
	void logPlain(int level, String comment) {
		logger.log(level, comment);
	}
	
	void logDebug(int level, String comment) {
		logger.logToLevels(level, 3, comment);
	}
	
	void logMessage(int level, String message) {
		logger.log(level, message);
	}
	
	///////////////////////////////////////////////////////////////////////////////
	//                     MAIL HANDLING COMMON CODE
	///////////////////////////////////////////////////////////////////////////////
	
	String getDefaultDomain() {
		return settings.getDefaultDomain();
	}
	
	boolean isLocal(String domainName) {
		return settings.isLocal(domainName);
	}
	
	////////////////////////////////////////////////////////////////////////////////
	//                       INTEGRATION WITH OTHER CODE
	////////////////////////////////////////////////////////////////////////////////
	
	public void storeMessage(String user, String domain,
			InputStream trace, String contentid) throws Exception {
		// Wraps one recipient in a MailInfo with fixed internal values for the other fields and
		// writes the stream as a plain stored message named contentid inside the directory for
		// domain.
		ArrayList recipients=new ArrayList(1);
		recipients.add(new Recipient(user));
		MailInfo info=new MailInfo(contentid,
								   null, recipients, 
								   "internal_pop3_fetch",
								   "127.0.0.1");
		File bdir=queueStore.ensureDirectory(domain);
		StoredMessage.storePlain(info, trace, 
				new File(bdir, contentid));
	}
	
	public void storeInbound(String username, String domain, 
			InputStream trace) throws Exception {
		// The file name is the settings id with a -pi suffix, so an id abc gives abc-pi.
		storeMessage(username, domain, trace, 
				settings.getId()+ "-pi");
	}
	
	public void reconfigure(ConfigProperties config) throws Exception {
		// Null checks skip components the constructor did not build, such as SMTP daemons turned
		// off by useSMTPPlain or useSMTPSSL.
		if(deliveryRunner!=null)
			deliveryRunner.loadConfig(config);
		if(scanRunner!=null)
			scanRunner.loadConfig(config);
		if(smtpPlainServer!=null)
			smtpPlainServer.loadSettings(config);
		if(smtpSslServer!=null)
			smtpSslServer.loadSettings(config);
	}
	
	///////////////////////////////////////////////////////////////////////
	//                SERVER BOOTSTRAP CODE 
	///////////////////////////////////////////////////////////////////////
	
	private static MailServer instance;
	
	/**
	 * Returns the first MailServer constructed, or null before any constructor has run.
	 */
	public static MailServer getInstance() {
		return instance;
	}
	
	public void init() {
		// The four runners start unconditionally, so init needs an instance whose constructor
		// completed; daemons disabled in configuration stay null and are skipped.
		outgoingRunner.startThread();
		deliveryRunner.startThread();
		scanRunner.startThread();
		housekeeper.startThread();
		if(smtpPlainServer != null)
			smtpPlainServer.startThread();
		if(smtpSslServer!=null)
			smtpSslServer.startThread();
		if(pop3PlainServer!=null)
			pop3PlainServer.startThread();
		if(pop3Server != null)
			pop3Server.startThread();
	}
	
	public void shutdown() {
		//This way order of shutting down is sure
		deliveryRunner.stop();
		if(smtpPlainServer != null)
			smtpPlainServer.stop();
		if(smtpSslServer!=null)
			smtpSslServer.stop();
		// POP3 daemons exist only when usePOP3 is set, matching the constructor's condition for
		// creating them.
		if(usePOP3) {
			if(pop3PlainServer!=null) {
				pop3PlainServer.stop();
			}
			if( pop3Server != null ){
				pop3Server.stop();
			}
		}
	}
	
	boolean usePOP3;
	int maxQueueLength;
	/**
	 * Local host name, falling back to localhost when the lookup fails; MessageDelivery prints it
	 * in bounce text.
	 */
	String hostName;
	public MxLookup database;
	ServerSettings settings;
	
	/**
	 * Pool that OutgoingQueueRunner submits queue files to; both SMTP daemons are also given this
	 * pool.
	 */
	WorkerPool routingPool;
	
	public MailSpool queueStore;
	MailQueueRunner housekeeper;
	POP3SSLDaemon pop3Server;
	Pop3Daemon pop3PlainServer;
	SMTPSSLDaemon smtpSslServer;
	SMTPDaemon smtpPlainServer;
	RetryScheduler scanRunner;
	DeliveryService deliveryRunner;
	OutgoingQueueRunner outgoingRunner;
	
	public MailServer(ServerSettings settings) throws Exception {
		//This prevents creating many instances, which is lame..
		if(instance == null) {
			logger=LeveledLogger.getInstance();
			this.properties=settings.getProperties();
			this.properties.setRequireValues(true);
			//First set singleton instance
			instance = this;
			//Save the ServerSettings as a property of the
			//MailServer instance
			this.settings = settings;
			queueStore=new MailSpool(properties);
			this.routingPool = new DeliveryPool("MailServer", 
					properties.getInt("routingThreads"));
			try {
				// Any failure resolving the local host leaves hostName as localhost rather than
				// aborting startup.
				hostName=InetAddress.getLocalHost().getHostName();
			} catch(Exception e) {
				hostName="localhost";
			}
			// maxQueueLength defaults to 30000, whereas routingThreads, SMTPThreads and
			// POP3Threads are read with no default.
			maxQueueLength=properties.getInt("maxQueueLength", 30000);
			this.database=new MxLookup(properties);
			usePOP3=properties.getBooleanDefault("usePOP3", false);
			outgoingRunner = new OutgoingQueueRunner(this, properties);
			deliveryRunner=new DeliveryService(this, properties);
			scanRunner=new RetryScheduler(this, properties);
			DeliveryPool smtppool=new DeliveryPool("SMTPServer", 
					properties.getInt("SMTPThreads"));
			// useSMTPPlain and useSMTPSSL default to true, so both SMTP daemons are created unless
			// turned off.
			if(properties.getBooleanDefault("useSMTPPlain", true))
				smtpPlainServer=new SMTPDaemon(
					this.routingPool, 
					this, 
					properties);
			if(properties.getBooleanDefault("useSMTPSSL", true))		
				smtpSslServer=new SMTPSSLDaemon(
					this.routingPool,
					this, 
					properties); 
			if(usePOP3) {
				//Separate worker pool shared by both POP3 servers
				DeliveryPool pop3pool=new DeliveryPool("POP3Server",
						properties.getInt("POP3Threads"));
				// usePOP3Plain and usePOP3SSL default to true but only take effect when usePOP3 is
				// set.
				if(properties.getBooleanDefault("usePOP3Plain", true))
					pop3PlainServer=new Pop3Daemon(this,
						properties, pop3pool);
				if(properties.getBooleanDefault("usePOP3SSL", true))
					pop3Server=new POP3SSLDaemon(this,
						properties, pop3pool);
			}
			housekeeper=new MailQueueRunner(this, properties);
		}
	}
	
}
