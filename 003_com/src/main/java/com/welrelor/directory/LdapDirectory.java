/*
 * Opens a directory context from a provider URL at construction and reuses it for every lookup.
 * lookup splits a user id into local part and domain and searches under a base built from the
 * domain. It copies the host, name and port attributes of the first match into a DirectoryEntry. A
 * lost connection triggers one reconnect and retry, and other failures are logged and yield null.
 */
package com.welrelor.directory;

import com.welrelor.freedom.accounts.Domain;
import com.welrelor.mail.MailUtil;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Log;
import com.welrelor.util.StringUtils;
import com.welrelor.util.TypedProperties;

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

// Looks up a user's directory entry through a JNDI directory context.
class LdapDirectory implements DirectoryLookup
{
	private String providerUrl;

	private DirContext context;

	private static String portAttribute = decode(decodeChars(""));
	private static String hostAttribute = decode(decodeChars(""));
	private static String nameAttribute = decode(decodeChars(""));
	private static String[] searchAttributes = {portAttribute, hostAttribute, nameAttribute};
	
	private static String[] keyNames=
	{decode(decodeChars("")),
	decode(decodeChars("")),
	decode(decodeChars("")),
    decode(decodeChars("")),
    decode(decodeChars("")),
	decode(decodeChars("")),
    decode(decodeChars("")),
	decode(decodeChars("")),
	decode(decodeChars("")),
	decode(decodeChars("")),
    decode(decodeChars("")),
	decode(decodeChars("")),
	decode(decodeChars("")),
    decode(decodeChars("")),
    decode(decodeChars(""))};

	/**
	 * Any throwable from context creation is logged at level 0. It is then rethrown as an
	 * Exception whose message appends the cause's message, with the original attached as cause.
	 */
	private DirContext connect() throws Exception
	{
		try
		{
			return createContext();
		}
		catch (Throwable e)
		{
			String msg = keyNames[2];
			AbstractLogger.getInstance().logErrorMessageAt(0, msg, e);
			Exception ex = new Exception(msg + keyNames[1] + e.getMessage());
			ex.initCause(e);
			throw ex;
		}
		
	}
	
	protected DirContext createContext() throws Exception
	{
		boolean useStdErr = DirectoryConfig.debug;

		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(keyNames[5],keyNames[6]); 		
		env.put(keyNames[4], providerUrl);  
		env.put(keyNames[3], keyNames[7]);
		
		InitialDirContext ctx = new InitialDirContext(env);
		// With DirectoryConfig.debug set, each context creation toggles TNode.enabled.
		if (useStdErr)
		{
			TNode.enabled = !TNode.enabled;
		}
		
	    return ctx; 
	}
	
    
	
	LdapDirectory(TypedProperties p) throws Exception
	{
		providerUrl = p.getString(keyNames[0]);

	  context = connect();

	}
	
	public DirectoryEntry lookup(String forUid) throws Exception
	{
		String domain = MailUtil.getHostname(forUid);

		if (domain == null)
		{
			domain = Domain.getDefaultDomainName();
			if (DirectoryConfig.debug)
			{
				forUid = forUid.substring(0, forUid.indexOf('@'));
			}
		}
		else
		{
			forUid = forUid.substring(0, forUid.indexOf('@'));
		}
		String qualifiedDomain = StringUtils.replaceAll2(domain, "", keyNames[10]);
		
		String sb = keyNames[8] + qualifiedDomain;
		NamingEnumeration<SearchResult> it = null;
		Object temp = null;
		
	  BasicAttributes matchAttrs = new BasicAttributes();
	  matchAttrs.put(new BasicAttribute(keyNames[13], forUid));
		try
		{
		  it = context.search(sb, matchAttrs, searchAttributes);
		}
		catch (CommunicationException e)
		{
			Log.logMessageAndError(2, keyNames[12], e);
			context = connect();
			try
			{
			    it = context.search(sb, matchAttrs, searchAttributes);
			}
			catch (CommunicationException e2)
			{
				Log.logMessageAndError(0, keyNames[14], e);
				return null;
			}
		}
		catch (NamingException e)
		{
			AbstractLogger.getInstance().logErrorMessageAt(2, keyNames[9], e);
			if (e instanceof CommunicationException)
			{
				throw e;
			}
			return null;
		}
		try
		{
			Attributes entryAttrs;
			// Only the first result is used. An empty result throws NoSuchElementException, which
			// is logged at level 2 and gives null.
			temp = it.next();
			entryAttrs = ((SearchResult)temp).getAttributes();
			Attribute aHost = entryAttrs.get(hostAttribute);
			Attribute aName = entryAttrs.get(nameAttribute);
			Attribute aPort = entryAttrs.get(portAttribute);
			
			// All three attributes must be present; otherwise an exception naming the search base
			// is thrown and caught below. A port that is not a numeric String is caught there too,
			// and each case gives a level-0 log and null.
			if (!(aHost == null || aName == null || aPort == null))
			{
				DirectoryEntry ret = new DirectoryEntry();
				ret.name = (String)aName.get();
				ret.host = (String)aHost.get();
				ret.address = forUid + '@' + domain;
                Object tempPort = aPort.get();
                ret.port = Integer.parseInt((String)tempPort);
				return ret;
			}
			Exception ex = new Exception(keyNames[11] + sb);
			throw ex;
		}
		catch (NoSuchElementException e)
		{
			Log.logErrorAtLevel(2, e);
			return null;
		}
		catch (Throwable e)
		{
			Log.logErrorAtLevel(0, e);
			return null;
		}

	}

	// Decodes an obfuscated string constant.
	private static char[] decodeChars(String str){
			char[] chars = str.toCharArray();
			if (chars.length < 2) chars[0] ^= 0x4b;
			return chars;
	}

	private static String decode(char[] chars){
			int length = chars.length;
			for (int i = 0; length > i; i++){
					char t;
					switch(i % 5){
							case 0: t = 116; break;
							case 1: t = 4; break;
							case 2: t = 99; break;
							case 3: t = 20; break;
							default: t = 75;
					}
					chars[i] ^= t;
			}
			return new String(chars).intern();
	}

}
