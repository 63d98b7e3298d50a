/*
 * Callback interface through which the mail server queries its host application. MailServer calls
 * getProperties, getId, isLocal, getDefaultDomain, useVirusScan and scan, and MessageDelivery
 * treats a non-null scan result as an infected file.
 */
package com.welrelor.mail.daemon;

import com.welrelor.util.ConfigProperties;

import java.io.File;

public interface ServerSettings {

	public static final int ACTION_ACCEPT=1;
	public static final int ACTION_REJECT=2;

	public boolean allowSSL();
	public boolean bounceOnVirus();
	public boolean useVirusScan();
	//Scans the given file; a non-null result means it is infected
	public String scan(String fileName);
	
	public String checkSenderIPForImmediateReject(String ip);
	public String resolveDomainAlias(String aliasDomain);
	public boolean allowExternalSend(String envelopeFromAddress,
			String remoteIP);
	
	public String allowFaxDelivery();
	
	public void notifyDirectStore(File file);
	
	public void notifyPOP3Action(int actionCode, String[] actionDescription);
	
	public String getDefaultDomain();
	
	public boolean isLocal(String domainName);
	
	public String translateAddress(String inAddress, String sessionId);

	public String deAlias(String addressWithoutDomain,
						   String localDomain);
	
	public String getInboxName(String emailAddress, String localDomain);
	
	public boolean auhenticateUser(String username, 
			String password, String session);
	
	/**
	 * The result names new queue files: MailServer appends -pi to it for stored inbound mail, and
	 * MessageDelivery uses it as a bounce's id.
	 */
	public String getId();

	public ConfigProperties getProperties();
}
