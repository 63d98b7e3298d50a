/*
 * Resolves a user address to a DirectoryEntry through a JNDI directory context opened at
 * construction. lookup splits off the domain, searches under a base built from it for an entry
 * whose match attribute equals the local part, and copies three returned attributes into the
 * entry's name, host and port. A communication failure on the first search reconnects once and
 * retries. Naming errors, no match, missing attributes or a bad port are logged and give null. The
 * context field is shared across calls and replaced on reconnect.
 */
package com.welrelor.cluster;

import com.welrelor.freedom.user.UserDomain;
import com.welrelor.mail.MailUtil;
import com.welrelor.util.LogFacade;
import com.welrelor.util.PropertySource;
import com.welrelor.util.SharedCounters;
import com.welrelor.util.TextUtils;

import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchResult;

/**
 * Looks up name service information.
 */
 
class DirectoryLookup implements DirectoryResolver
{
	private DirContext context;
	private String bindUser;
	
	/**
	 * Any Throwable from createContext is logged and rethrown as an Exception whose message
	 * appends the cause's message, with the cause attached.
	 */
	private DirContext connect() throws Exception
	{
		try { return createContext(); }
		catch (Throwable cause) {
			String message = strings[13];
			SharedCounters.getInstance().logMessageException(0, message, cause);
			Exception failure = new Exception(message + strings[14] + cause.getMessage());
			failure.initCause(cause);
			throw failure;
		}
	}
	
	/**
	 * Builds the environment from table entries plus bindUser. It is protected, so a subclass can
	 * supply a different context.
	 */
	protected DirContext createContext() throws Exception
	{
		int loadCount = DirectoryConfig.loadCount;
		Hashtable env = new Hashtable();
		env.put(strings[4], strings[5]);
		env.put(strings[2], bindUser);
		env.put(strings[3], strings[1]);
		InitialDirContext created;
		created = new InitialDirContext(env);
		if (loadCount != 0) {
			int counter = SharedCounters.counter;
			counter++;
			SharedCounters.counter = counter;
		}
		return created;
	}
	
	/**
	 * Connects at once, so construction throws if the context cannot be created.
	 */
	DirectoryLookup(PropertySource properties) throws Exception
	{
		bindUser = properties.getString(strings[0]);
		context = connect();
	}
	
	public DirectoryEntry lookup(String user) throws Exception
	{
		String domain = MailUtil.domainOrNull(user);
		// With no domain in the address the default domain is used. The user is cut at '@' (char
		// 64) only when DirectoryConfig.loadCount is nonzero; otherwise the whole string is kept.
		if (domain == null) {
			domain = UserDomain.getDefaultDomainName();
			if (DirectoryConfig.loadCount == 0);
			else {
				user = user.substring(0, user.indexOf(64));
			}
		}
		else {
			user = user.substring(0, user.indexOf(64));
		}
		
		String searchBase = strings[6] + TextUtils.replace(domain,  "",  strings[8]);
		NamingEnumeration results = null;
		BasicAttributes matchAttrs = new BasicAttributes();
		matchAttrs.put(new BasicAttribute(strings[11], user));
		try {		
			// searchAttrs limits the returned attributes to the three read below.
			results = context.search(searchBase, matchAttrs, searchAttrs);
		}
		catch (CommunicationException firstFailure) {
			
			// Try reconnecting if initial search failed.
			
			LogFacade.logError(2, strings[12], firstFailure);
			// Replaces the shared context for later calls; if reconnecting throws, the exception
			// leaves lookup.
			context = connect();
			try {
				results = context.search(searchBase, matchAttrs, searchAttrs);
			}
			catch (CommunicationException retryFailure) {
				LogFacade.logError(0, strings[10], firstFailure);
				// A second communication failure gives null instead of throwing.
				return null;
			}
		}
		catch (NamingException namingFailure) {
			// Other naming errors are logged at level 2 and give null.
			SharedCounters.getInstance().logMessageException(2, strings[9], namingFailure);
			if (namingFailure instanceof CommunicationException) throw namingFailure;
			return null;
		}
		
		try {
			// Only the first result is used; an empty result makes next() throw
			// NoSuchElementException, handled below as no match.
			Attributes found = ((SearchResult)results.next()).getAttributes();
			
			Attribute valueAttribute = found.get(valueAttr);
			Attribute labelAttribute = found.get(labelAttr);
			Attribute numberAttribute = found.get(numberAttr);
			// All three attributes are required; a missing one throws, and the Throwable clause
			// turns that into null.
			if (valueAttribute == null || labelAttribute == null || numberAttribute == null) {
				throw new Exception(strings[7] + searchBase);
			}
			
			DirectoryEntry entry = new DirectoryEntry();
			entry.name = (String)labelAttribute.get();
			entry.host = (String)valueAttribute.get();
			entry.address = user + '@' + domain;
			// A non-numeric value throws NumberFormatException, caught below, giving null.
			entry.port = Integer.parseInt((String)numberAttribute.get());
			return entry;
		}
		catch (NoSuchElementException e) {
			LogFacade.logError(2, e);
			return null;
		}
		catch (Throwable e) {
			LogFacade.logError(0, e);
			return null;			
		}
	}
	
	private static String numberAttr = xorString(xorChars(""));
	private static String valueAttr = xorString(xorChars(""));
	private static String labelAttr = xorString(xorChars(""));
	/**
	 * Order of the attributes requested from the search.
	 */
	private static String searchAttrs[] = {numberAttr, valueAttr, labelAttr};	
	private static String[] strings = {
		xorString(xorChars("")),
		xorString(xorChars("")),
		xorString(xorChars("")),
		xorString(xorChars("")),
		xorString(xorChars("")),
		xorString(xorChars("")),
		xorString(xorChars("")),
		xorString(xorChars("")),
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
		if (chars.length < 2) chars[0] ^= (char)0x55;
		return chars;
	}
	
	private static String xorString(char chars[]) 
	{
		for (int i = 0, n = chars.length; i < n; i++) {
			int key;
			switch (i % 5) {
			case  0: key = '8'; break;
			case  1: key = '<'; break;
			case  2: key = '&'; break;
			case  3: key = 'O'; break;
			default: key = 'U';
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return (new String(chars)).intern();
	}
}
