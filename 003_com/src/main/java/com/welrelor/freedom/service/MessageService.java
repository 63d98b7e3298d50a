/*
 * Exposes messaging through an optional roster daemon. When RosterProvider supplies an instance at
 * init, its server handles the ports, login-id encoding and message delivery. Otherwise each
 * daemon-backed call falls back to -1, a fixed string, false or doing nothing. Sending also
 * depends on isLICENSEExpired, which reads VirusScanService.enabled, so messages go out only when
 * both the daemon and that service are enabled.
 */
package com.welrelor.freedom.service;

import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.accounts.Domain;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.Service;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.plugin.RosterProvider;
import com.welrelor.freedom.server.XmppService;
import com.welrelor.util.TypedProperties;

import java.util.Iterator;

public class MessageService implements Service	{
		private ServerContext context;
		private RosterProvider daemonClient;
		private XmppService daemonServer;
		private String webclientServerAddress;
		public static final String serviceName;
		private CommunityManager userManager;

	public String getServiceName() {
		return serviceName;
	}

	public void init(ServerContext context) throws Exception {
		this.context = context;
		this.userManager = this.context.getSettings();
		this.daemonClient = RosterProvider.getInstance();
		// Without a daemon, daemonServer and webclientServerAddress stay null; isDaemonEnabled
		// guards each later use of daemonServer.
		if(this.daemonClient != null) {
			this.daemonServer = this.daemonClient.getServer();
			TypedProperties tp = context.getTypedProperties();
			// Only read when a daemon exists, so getWebclientServerAddress returns null otherwise.
			this.webclientServerAddress = tp.getStringChecked(strings[1], false);
		}

		context.registerHandler(serviceName,this);
	}

	public void destroy() {
	}

	/**
	 * Returns 0 while the virus scan service is enabled, otherwise 16.
	 */
	public static int isLICENSEExpired() {
		return (VirusScanService.enabled)?0:16;
	}

	public boolean isDaemonEnabled() {
		// Only the provider captured in init is checked, so the result cannot change after init.
		if(this.daemonClient == null) {
			return false;
		} else {
			return true;
		}
	}

	public int getPlainPort() {
		if(!isDaemonEnabled()) {
			return -1;
		}
		// -1 marks the daemon as disabled; otherwise the server's primary state value is returned
		// as the plain port.
		return this.daemonServer.getPrimaryState();
	}

	public int getSSLPort() {
		if(!isDaemonEnabled()) {
			return -1;
		}
		return this.daemonServer.getSecondaryState();
	}


	public String getWebclientServerAddress() {
		return this.webclientServerAddress;
	}
	
	public String encodeLoginId(UserKey userKey, String screenName, String domain, String password) throws Exception {
		// The account lookup and the password decryption happen before the daemon check, so both
		// run even when the fixed fallback string is returned.
		UserAccount user = context.getSettings().getUserClassByKey(userKey);
		password = context.decrypt(password);
		boolean isEnabled = this.isDaemonEnabled();
		if(isEnabled) {
			return this.daemonClient.encodeLoginId(user, screenName, domain, password);
		} else {
			return strings[6];
		}
	}

	
	/**
	 * Sends a system message to the given user; only system accounts may call this.
	 *
	 * @param subject
	 * @param message
	 */
	public boolean sendSystemMessage(UserKey userKey, String domain, String user, String subject, String message) throws Exception {
		UserAccount account = this.userManager.getUserClassByKey(userKey);
		// The caller's account, not the target's, must be a system account; its qualified name
		// goes into the security exception.
		if (!account.isSystemAccount())	{
			throw new FreedomSecurityException(strings[2] + account.getQualifiedName() + strings[3]);
		}
		this.userManager.checkName(domain, this.userManager.getCommunityIdByName(user));
		// The target must pass checkName and isNameAvailable must return true, or a
		// FreedomException carries domain and user as arguments.
		if (!this.userManager.isNameAvailable(domain, user))	{
			throw new FreedomException(strings[4], new Object[] { domain, user });
		}
		// isLICENSEExpired returns only 0 or 16, so <= 0 holds exactly when
		// VirusScanService.enabled is true.
		if(isDaemonEnabled() && isLICENSEExpired() <= 0) {
			return this.daemonServer.sendMessage(domain, user, strings[5], subject, message);
		}
		// False covers both a missing daemon and a disabled scan service, without telling them
		// apart.
		return false;
	}



	/**
	 * Sends a message to the users of the caller's domain.
	 *
	 * @param userKey
	 * @param messageString
	 */
	public void sendMessageToDomain(UserKey userKey, String messageString) throws Exception {
		UserAccount user = this.userManager.findUserClassByKey(userKey);
		boolean isEnabled = this.isDaemonEnabled();
		if(isEnabled && MessageService.isLICENSEExpired() == 0) {
			String domain = user.getDomain().getName();
			// The first argument is passed as null, and the domain is the caller's, taken from the
			// account looked up by key.
			this.daemonServer.sendToUser(null, domain, strings[0], messageString);
		}
	}
	
	/**
	 * Sends a message once for every domain record.
	 */
	public void sendMessageToAllDomains(UserKey userKey, String messageString) throws Exception {
		int flagInt = MailService.flag;
		// The lookup's result is discarded, and it runs before the daemon check.
		this.userManager.findDefaultUserClass(userKey);
		boolean isEnabled = this.isDaemonEnabled();
		if(isEnabled && MessageService.isLICENSEExpired() == 0) {
			Domain d = null;
			for (Iterator it=this.userManager.getDefaultCommunityRecord();it.hasNext();)	{
				d = (Domain)it.next();
				this.daemonServer.sendToUser(null, null, strings[0], messageString);
				if (flagInt != 0)
					break;
			}
		}
	}

	
	private static String strings[];
	static {
		String str[] = new String[7];
		serviceName = charsToString(stringToChars(""));
		str[0] = charsToString(stringToChars(""));
		str[1] = charsToString(stringToChars(""));
		str[2] = charsToString(stringToChars(""));
		str[3] = charsToString(stringToChars(""));
		str[4] = charsToString(stringToChars(""));
		str[5] = charsToString(stringToChars(""));
		str[6] = charsToString(stringToChars(""));
		strings = str;
	}

	static private char[] stringToChars(String str)	{
		char chars[] = str.toCharArray();
		if (chars.length<2) chars[0]^= 'z';
		return chars;
	}

	
	/**
	 * XORs each character with the key at its position modulo five and interns the result.
	 */
	static private String charsToString(char chars[])	{
		char keys[] = new char[] {'\017','@','}','q','z',};
		for(int i=0,n=chars.length; i<n; ++i)	{
			chars[i] ^= keys[i%keys.length];
		}
		return new String(chars).intern();
	}
}
