package com.welrelor.mail.delivery;

import com.welrelor.io.support.MailAddress;
import com.welrelor.io.support.StoredMessage;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.NetworkAddresses;
import com.welrelor.util.TypedProperties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;

/**
 * Container for runtime data for the current mail feed.
 * Maintained as a singleton.
 */

public class MailContext {
	
	LogFileSender mailGate;
	
	CleanupTask extensionFilter;
	
	ReportTimer listFilter;

	SocketListener outboundHandler;
	
	SslSocketListener2 inboundHandler;
	
	PlainSocketListener forwardingHandler;
	
	SslSocketListener quarantineHandler;
	
	
	ReportFileSender scanQueue;
	//storage for all downloaded messages
	public CacheStorage fileStore;
		
	MailServer mailHost;
	
	DnsResolver mailConfig;
	
	/** Configured host name, else the local host name or a fallback. */
	public String hostName;
		
	/** Message size limit read from the settings. */
	int maxSize;
	
	boolean scanEnabled;
	
	boolean gatewayEnabled;
	
	//singleton support
	private static MailContext instance;
	
	//the default logging mechanism for the application.
	private AbstractLogger logger;
	
	/** Local names, used to detect local domains. */  
	private String[] localDomains;
	
	private boolean authRequired;
	
	private boolean notifyEnabled;
		
	//shared remote error codes
	public static final int
		CODE_FILE_ERROR=149,
		CODE_MESSAGE_SAVED=150, 
		CODE_ADDRESS_ERROR=151,
		CODE_FOLDER_SAVED=152,
		CODE_SCAN_RESULT=156,
		CODE_STORE_ERROR=142,
		CODE_SKIPPED=148;
		
	public static boolean debugFlag;
		
	public MailContext(MailServer curServer) throws Exception {
		if(instance==null) {
			logger=AbstractLogger.getInstance();
			TypedProperties props=curServer.getProperties();
			props.setRequired(true);
			instance=this;
			mailHost=curServer;
			//stores
			fileStore=new CacheStorage(props);
			//calculate local domains
			localDomains=NetworkAddresses.localAddresses();
			mailConfig=new DnsResolver(props);
			readSettings(props);
						
			//read misc settings
			scanEnabled=props.getBooleanDefault(propertyKeys[11], false);
			gatewayEnabled=props.getBooleanDefault(propertyKeys[16], true);

			//create main utility queues and timers
			FileBackedStore store=new FileBackedStore(
				propertyKeys[7],
				props.getInt(propertyKeys[14]));
			scanQueue=new ReportFileSender(store, this, props);
			mailGate=new LogFileSender(store, this, props);
			extensionFilter=new CleanupTask(this, props);
			listFilter=new ReportTimer(this, props);
			//now do the proxy components
			if(gatewayEnabled) {
				store=new FileBackedStore(
					propertyKeys[9],
					props.getInt(propertyKeys[13]));
				if(props.getBooleanDefault(propertyKeys[8], true)) {
					outboundHandler=new SocketListener(store, this, props);
				}
				if(props.getBooleanDefault(propertyKeys[10], true)) {
					inboundHandler=new SslSocketListener2(store, this, props);
				}
			}
			//now do the scanner component
			if(scanEnabled) {
				store=new FileBackedStore(
					propertyKeys[15],
					props.getInt(propertyKeys[6]));
				if(props.getBooleanDefault(propertyKeys[12], true)) {
					forwardingHandler=new PlainSocketListener(this, props, store);
				}
				if(props.getBooleanDefault(propertyKeys[5], true)) {
					quarantineHandler=new SslSocketListener(this, props, store);
				}
			}
		}
	}
	
	/**
	 * Start all inherited threads.
	 */
	public void start() {
		if(mailGate!=null) {
			mailGate.start();
		}
		if(extensionFilter!=null) {
			extensionFilter.start();
		}
		if(listFilter!=null) {
			listFilter.start();
		}
		if(scanQueue!=null) {
			scanQueue.start();
		}
		if(outboundHandler!=null) {
			outboundHandler.start();
		}
		if(inboundHandler!=null) {
			inboundHandler.start();
		}
		if(forwardingHandler!=null) { 
			forwardingHandler.start();
		}
		if(quarantineHandler!=null) {
			quarantineHandler.start();
		}
	}
	
	public void initialize() {
	}
	
	public static MailContext getInstance() {
		return instance;
	}
		
	public void loadSettings(TypedProperties props) throws Exception {
		//re-read the settings, then pass them on to the components
		readSettings(props);
		applySettings(props);
	}
	
	private void readSettings(TypedProperties props) throws Exception {
        //local hostname
        String temp=props.getStringChecked(propertyKeys[1], false);
        if(temp==null) {
        	try {
        		temp=InetAddress.getLocalHost().getHostName();
        	} catch(Exception e) {
        		temp=propertyKeys[2];
        	}
        }
        hostName=temp;
        maxSize=props.getIntDefault(propertyKeys[0], 100);
        authRequired=props.getBooleanDefault(propertyKeys[3], false); 
        notifyEnabled=props.getBooleanDefault(propertyKeys[4], false); 
	}

	//apply settings in property map, also to active threads
	private void applySettings(TypedProperties props) throws Exception {
		if(extensionFilter!=null) {
			extensionFilter.configure(props);
		}
		if(listFilter!=null) {
			listFilter.loadConfig(props);
		}
		if(outboundHandler!=null) {
			outboundHandler.loadConfig(props);
		}
		if(inboundHandler!=null) {
			inboundHandler.loadConfig(props);
		}
	}
		
	/**
	 * Writes the stream to a file with the given name in the store folder
	 * for the second argument. The first argument is only parsed as an address.
	 */
	public void saveAttachment(String recipient, String subject, 
		InputStream in, String name) throws Exception {
		ArrayList list=new ArrayList(1);
		list.add(new MailAddress(recipient));
		File folderFile=fileStore.ensureDir(subject);
		File target=new File(folderFile, name);
		requireInside(folderFile, target);
		StoredMessage.store(null, in, target);
	}
	
	private static void requireInside(File dir, File target) throws IOException {
		File base=dir.getCanonicalFile();
		for(File p=target.getCanonicalFile().getParentFile(); p!=null; p=p.getParentFile()) {
			if(p.equals(base)) {
				return;
			}
		}
		throw new IOException("File name outside of store folder: "+target.getPath());
	}
	
	boolean isLocalAddress(
		String localPart, 
		String domain, 
		boolean viaAnySmtp) {
		return mailHost.isLocalAddress(localPart, domain, viaAnySmtp);
	}
	
	/** Check whether the domain is one of the local names.*/
	boolean isLocalDomain(String dom) {
		
		boolean debugMode=MailContext.debugFlag;
		for(int i=0; i<localDomains.length; i++) {
			if(dom.equals(localDomains[i])) {
				return true;
			}
			if(debugMode) {
				break;
			}
		}
		return false;		
	}
	
	/**
	 * Access the hook to the main default domain of the mail server.
	 */
	String getDefaultDomain() {
		return mailHost.getDefaultDomain();
	}
	
	/**
	 * hooks for AbstractLogger
	 */
	 
	 
	void logInfo(int code, String message) {
		logger.logMessage(code, message);
	}
	
	void logError(int code, String message) {
		logger.logToTwoLevels(code, 3, message);
	}
	void logDebug(int code, String message) {
		logger.logMessage(code, message);
	}
	void logException(int code, String message, Throwable err) {
		logger.logMessageException(code, message, err);
	}
	
	void logMessage(int code, String message) {
		logger.logToTwoLevels(code, 0, message);
	}
	/**
	 * Logs the message, then the exception.
	 */
	void logErrorWithCause(int code, String message, Throwable e) {
		logger.logToTwoLevels(code, 0, message);
		logger.logExceptionToTwoLevels(code, 0, e);
	}
	
	public void removeFile(String id) throws Exception {
		fileStore.deleteDir(id);
	}
	
	public boolean isVirusScanEnabled() {
		return mailHost.useVirusScan();
	}
	
	public String virusScan(boolean testmode, 
		String id,
		String folder,
		String filename) {
		return mailHost.scan(testmode, id, folder, filename);
	}
	
	public String checkBody(boolean testmode, 
		String id,
		String folder) {
		return mailHost.checkBody(testmode, id, folder);
		
	}
	
	/**
	 * Forward the request.
	 */
	public TypedProperties getProperties() {
		return mailHost.getProperties();
	}
	
	/**
	 * Check if attached file extension is blocked.
	 */
	public boolean isBlockedExtension(String attach) {
		boolean debugMode=MailContext.debugFlag;
		for(int i=0; i<outboundHandler.realm.length; i++) {
			if(attach.equals(outboundHandler.realm[i])) {
				return true;
			}
			if(debugMode) {
				break;
			}
		}
		return false;
	}
	
	/**
	 * On-demand batch queue cleanup
	 *
	 */
	public void purgeOlderThan(final long purgeAge) throws Exception {
		fileStore.purgeOlder(purgeAge);
	}
	
	/*
	 * Property keys: 
	 */
	 private static String[] propertyKeys={
	 	xorDecode(toXorChars("")),
	 	xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
	};
    
	//obfuscation support methods; _not_ for strong encoding!!
	
	private static char[] toXorChars(String s) {
		char[] chars=s.toCharArray();
		if(chars.length<2) {//single characters get an extra mask
			chars[0]^=0x2D;
		}
		return chars;
	}
	
	private static String xorDecode(char[] chars) {
		int charsLength=chars.length;
		for(int index=0; index<charsLength; index++) {
			int mask;
			switch(index % 5) {
				case 0: mask=0x53;
					break;
				case 1: mask=0x1B;
					break;
				case 2: mask=0x3B;
					break;
				case 3: mask=0x6A;
					break;
				default : mask=0x2D;
			}
			chars[index]=(char)(chars[index] ^ mask);
		}
		return new String(chars).intern();
	}
	public boolean isAuthRequired() {
		
		return authRequired;
	}
	
	boolean isNotifyEnabled() {
		return notifyEnabled;
	}

	
	public void flushScanQueue() {
		scanQueue.stop();
	}

	
	
}
