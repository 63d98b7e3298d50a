/*
 * Leaf tree node holding the settings of one external mail account behind plain getters and
 * setters, with a fixed icon. copyFrom transfers all eight settings from another account but
 * leaves the inherited node state alone.
 */
package com.welrelor.freedom.model;

/**
 * An external mail account.
 */
public class ExternalAccount extends TreeNode implements ItemMarker
{
	boolean enabled, useSsl, leaveOnServer;
	/**
	 * Defaults to 110 until setPort or copyFrom replaces it.
	 */
	int port = 110;
	String username, password, host, folder = ""; 
	
	public void setPort(int p)
	{
		port = p;
	}
	
	public void setUseSsl(boolean b)
	{
		useSsl = b;
	}
	
	public void setLeaveOnServer(boolean b)
	{
		leaveOnServer = b;
	}
	
	public void setEnabled(boolean b)
	{
		enabled = b;
	}
	
	public void setPassword(String s)
	{
		password = s;
	}
	
	public void setHost(String s)
	{
		host = s;
	}
	
	public void setUsername(String s)
	{
		username = s;
	}
	
	
	public void setFolder(String s)
	{
		folder = s;
	}
	
	public int getPort()
	{
		return port;
	}
	
	public boolean isUseSsl()
	{
		return useSsl;
	}
	
	public boolean isLeaveOnServer()
	{
		return leaveOnServer;
	}
	
	public boolean isEnabled()
	{
		return enabled;
	}
	
	public String getPassword()
	{
		return password;
	}
	
	
	public String getHost()
	{
		return host;
	}
	
	public String getUsername()
	{
		return username;
	}

	public String getFolder()
	{
		return folder;
	}
	
	/**
	 * Overwrites every setting, including the password, with the values from ea; the node name and
	 * its place in the tree stay unchanged.
	 */
	public void copyFrom(ExternalAccount ea)
	{
		folder = ea.folder;
		username = ea.username;
		host = ea.host;
		password = ea.password;
		useSsl = ea.useSsl;
		enabled = ea.enabled;
		leaveOnServer = ea.leaveOnServer;
		port = ea.port;
	}
	
	public boolean isExpandable()
	{
		return false;
	}
	
	public String getIconPath()
	{
		return "ic/externalmail.gif";
	}
	
	/**
	 * Username and password start as empty strings rather than null, with SSL off.
	 */
	public ExternalAccount(String name)
	{
		super(name);
		username = "";
		password = "";
		useSsl = false;
		host = MailMessage.INBOX_FOLDER;
	}
}
