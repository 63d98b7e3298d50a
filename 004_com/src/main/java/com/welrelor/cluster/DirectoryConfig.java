/*
 * Builds the cluster settings from a PropertySource and publishes the most recently constructed
 * instance through a static accessor. The constructor reads two flags, rejects the case where both
 * are set, and only when one is set reads a host list into a HostNameMatcher, builds a
 * DirectoryLookup over a property subset and reads a port that defaults to 80. buildUrl then joins
 * a looked-up entry's host with that port and the current request's path and query. When neither
 * flag is set, the matcher and directory stay null and the port stays 0.
 */
package com.welrelor.cluster;

import com.welrelor.util.HostNameMatcher;
import com.welrelor.util.PropertySource;
import com.welrelor.util.SharedCounters;

import javax.servlet.http.HttpServletRequest;

/**
 * Cluster configuration read from a property source.
 */
 
public class DirectoryConfig
{
	/**
	 * Assigned only at the end of a successful constructor, so getInstance returns null until one
	 * is built, and each later construction replaces it.
	 */
	private static DirectoryConfig instance;
	
	private DirectoryResolver directory;
	private boolean authEnabled;
	private boolean mailEnabled;
	private HostNameMatcher passwordChecker;
	private int port;
	
	public static DirectoryConfig getInstance()
	{
		return instance;
	}
	
	public DirectoryConfig(PropertySource properties) throws Exception
	{
		int count = loadCount;
		authEnabled = properties.getBooleanDefault(strings[4], false);
		mailEnabled = properties.getBooleanDefault(strings[3], false);		
		// The two flags are exclusive: both true throws before any lookup or matcher is created.
		if (mailEnabled && authEnabled) throw new Exception(strings[2]);
		
		if (isEnabled()) {			
			// The second argument is isEnabled(), which is always true inside this branch.
			String hostList = properties.getStringChecked(strings[1], isEnabled());		
			passwordChecker = new HostNameMatcher(hostList);
			directory = new DirectoryLookup(properties.subset(strings[0]));
			port = properties.getIntDefault(strings[5], 80);
		}
		// A constructor that throws earlier leaves the previous instance in place.
		instance = this;	
		if (SharedCounters.counter != 0) {
			count++;
			loadCount = count;
		}
	}
	
	public boolean isEnabled()
	{
		return isAuthEnabled() || isMailEnabled();
	}
	
	public boolean isMailEnabled()
	{
		return mailEnabled;
	}
	
	public boolean isAuthEnabled()
	{
		return authEnabled;
	}
	
	public DirectoryResolver getDirectory()
	{
		return directory;
	}
	
	/**
	 * passwordChecker is set only when isEnabled() was true at construction; otherwise it is null
	 * here.
	 */
	public boolean checkPassword(String host)
	{
		return passwordChecker.matches(host);
	}
	
	public int getPort()
	{
		return port;
	}
	
	public String buildUrl(DirectoryEntry entry, HttpServletRequest request) throws Exception
	{
		// Uses getPort() rather than entry.port; for example, host "h1", port 80 and URI "/a" give
		// the prefix followed by "h1:80/a".
		String url = strings[6] + entry.host + ':' + getPort() + request.getRequestURI();
		String query = request.getQueryString();
		// A query of "x=1" is appended as "?x=1"; a null query adds nothing.
		if (query != null) url += '?' + query;
		return url;
	}
	
    public static int loadCount;	
	private static String[] strings = {
		xorString(xorChars("")),
		xorString(xorChars("")),
		xorString(xorChars("")),
		xorString(xorChars("")),
		xorString(xorChars("")),
		xorString(xorChars("")),
		xorString(xorChars("")),
	};
	
	private static char[] xorChars(String text) 
	{
		char chars[] = text.toCharArray();
		if (chars.length < 2) chars[0] ^= (char)0x2D;
		return chars;
	}
	
	/**
	 * XORs each char with one of five keys chosen by index mod 5, then interns the result.
	 */
	private static String xorString(char chars[]) 
	{
		for (int i = 0, n = chars.length; i < n; i++) {
			int key;
			switch (i % 5) {
			case  0: key = '\f'; break;
			case  1: key = '{'; break;
			case  2: key = 'N'; break;
			case  3: key = 'a'; break;
			default: key = '-';
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return (new String(chars)).intern();
	}
}
