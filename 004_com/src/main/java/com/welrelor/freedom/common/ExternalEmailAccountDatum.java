/*
 * Holds the settings of one external mail account as a tree node that isVisible reports as hidden.
 * It keeps server, user, password, target folder, port and several boolean options behind plain
 * getters and setters, and update copies most of them from another instance. The default target
 * folder and the icon path come from a small strings table that is restored when the class loads.
 */
package com.welrelor.freedom.common;

public class ExternalEmailAccountDatum extends Datum implements Command
{
	String serverName;
	String userName;
	String toFolder;
	String password;
	boolean leaveOnServer;
	boolean asDaemon;
	boolean onLogin;
	boolean ssl;
	int port = 110;
	/**
	 * The string settings start empty and the target folder comes from the strings table; port
	 * starts at 110, and leaveOnServer, onLogin and ssl keep the default false.
	 */
	public ExternalEmailAccountDatum(final String accountName)
	{
		super(accountName);
		serverName = "";
		userName = "";
		password = "";
		asDaemon = false;
		toFolder=strings[AT_INBOX];
	}
	 public String getIconResourcePath()
	 {
		 return strings[DEFAULT_ICON];
	 }
	public boolean isVisible()
	{
		return false;
	}
	
	/**
	 * Copies server, user, target folder, password, daemon flag, leave-on-server flag and port;
	 * onLogin, ssl, name and id stay as they were.
	 */
	public void update(final ExternalEmailAccountDatum updator) {
		this.serverName = updator.serverName;
		this.userName = updator.userName;
		this.toFolder = updator.toFolder;
		this.password = updator.password;
		this.asDaemon = updator.asDaemon;
		this.leaveOnServer = updator.leaveOnServer;
		this.port = updator.port;

	}
	
	public String getServerName()
	{
		return serverName;
	}
	
	public String getUserName()
	{
		return userName;
	}
	
	public String getToFolder()
	{
		return toFolder;
	}
	
	public String getPassword()
	{
		return password;
	}
	
	public boolean getLeaveOnServer()
	{
		return leaveOnServer;
	}
	
	public boolean getAsDaemon()
	{
		return asDaemon;
	}
	
	public boolean getOnLogin()
	{
		return onLogin;
	}
	
	public boolean getSsl()
	{
		return ssl;
	}
	
	public int getPort()
	{
		return port;
	}
	
	public void setServerName(final String serverName)
	{
		this.serverName=serverName;
	}
	
	public void setUserName(final String userName)
	{
		this.userName=userName;
	}
	
	public void setToFolder(final String toFolder)
	{
		this.toFolder=toFolder;
	}
	
	public void setPassword(final String password)
	{
		this.password=password;
	}
	
	public void setLeaveOnServer(final boolean leaveOnServer)
	{
		this.leaveOnServer=leaveOnServer;
	}
	
	public void setAsDaemon(final boolean asDaemon)
	{
		this.asDaemon=asDaemon;
	}
	
	public void setOnLogin(final boolean onLogin)
	{
		this.onLogin=onLogin;
	}
	
	public void setPort(final int port)
	{
		this.port=port;
	}
	
	public void setSsl(final boolean ssl)
	{
		this.ssl=ssl;
	}
	
	/**
	 * Slots in the two-element strings table.
	 */
	private static final int DEFAULT_ICON = 1;
	private static final int AT_INBOX = 0;
	private static final String[] strings;
	static 
	{
		
		final String[] encryptedStrings = new String[2]; 
		encryptedStrings[AT_INBOX] = decipherString(toXorChars(""));
		encryptedStrings[DEFAULT_ICON] = decipherString(toXorChars(""));
		
		strings = encryptedStrings;
	}


	/**
	 * For input shorter than two chars, the first char is also XORed with an extra constant.
	 */
	private static char[] toXorChars(String in) {
		char[] ret =  in.toCharArray();
		if (ret.length < 2) {
			ret[0] ^= 0x18;
		}
		return ret;
	}
	/**
	 * XORs each char in place with a key chosen by position modulo 5 and interns the result.
	 */
	private static String decipherString(char[] encryptedData) {
		
		char[] decryptedData = encryptedData;
		for (int i = 0, n = decryptedData.length; i < n; i++) {
			char key;
			switch (i%5) {
				case 0: { key = 'b'; break;}
				case 1: { key = 5; break;}
				case 2: { key = 'h'; break;}
				case 3: { key = 19; break;}
				default: { key = 0x18; break;}
			}
			decryptedData[i] = (char)(decryptedData[i] ^ key);
		}
		return new String(decryptedData).intern();
	}
}
