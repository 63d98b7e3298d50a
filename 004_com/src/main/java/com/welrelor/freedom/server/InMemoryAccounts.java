/*
 * Implements UserProvider from fixed in-memory tables. usersByDomain maps a domain key to a map
 * from user id to display name. properties stores per-user values in a Hashtable under a key built
 * from username, domain and property name. The constructor fills two domains, the first with
 * numbered user ids. getRoster lists the users of every domain whoever asks, setPassword reports
 * success without storing anything, and processMessage returns the body unchanged.
 */
package com.welrelor.freedom.server;

import com.valnorel.xmpp.developer.XMPPRosterItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class InMemoryAccounts 
implements UserProvider 
{

	/**
	 * Domain key mapped to a HashMap of user id to display name; authenticate and getRoster both
	 * read this table.
	 */
	private HashMap usersByDomain;

	/**
	 * A Hashtable, so each storeProperty or retrieveProperty call locks the table.
	 */
	private Hashtable properties;

	private static String[] strings = { decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")) };

	public InMemoryAccounts() 
	{
		int n = Connection2.debugFlag;
		this.usersByDomain = new HashMap();
		this.properties = new Hashtable();
		HashMap numberedUsers = new HashMap();
		this.usersByDomain.put(strings[3], numberedUsers);
		HashMap namedUsers = new HashMap();
		this.usersByDomain.put(strings[2], namedUsers);
		// Ids are the decimal strings "1", "2" and so on, and each display name is a fixed prefix
		// followed by the same number; for example, id "3" gets the prefix plus "3".
		int C = 1;
		while (C <= 5) {
			numberedUsers.put("" + C, strings[7] + C);
			C++;
			if (n != 0) break;
		}
		namedUsers.put("", strings[5]);
		namedUsers.put("", strings[6]);
		namedUsers.put("", strings[4]);
		namedUsers.put("", strings[8]);
	}

	/**
	 * Ignores both arguments. For each user in each domain it builds one XMPPRosterItem from the
	 * user id, the domain key plus a fixed suffix, the domain key itself and the display name.
	 */
	public Iterator getRoster(String username, String domain) 
	throws Exception 
	{
		ArrayList arrayList = new ArrayList();
		Iterator domains = this.usersByDomain.entrySet().iterator();
		while (domains.hasNext()) {
			Map.Entry entry = (Map.Entry)domains.next();
			String key = (String)entry.getKey();
			Iterator users = ((Map)entry.getValue()).entrySet().iterator();
			while (users.hasNext()) {
				Map.Entry user = (Map.Entry)users.next();
				arrayList.add(new XMPPRosterItem((String)user.getKey(), key + strings[9], key, (String)user.getValue()));
				if (Connection2.debugFlag != 0) break;
			}
			if (Connection2.debugFlag != 0) break;
		}
		return arrayList.iterator();
	}

	/**
	 * Only the domain is checked, so any username counts as existing in either known domain.
	 */
	public boolean isExistingUsername(String username, String domain) {
		if (!domain.equals(strings[3]) && !domain.equals(strings[2])) {
			return false;
		}
		return true;
	}

	public String authenticate(String username, String password, String domain) {
		if (!username.equals(password)) return null;
		HashMap users = (HashMap)this.usersByDomain.get(domain);
		if (users == null) return null;
		return (String)users.get(username);
	}

	public void storeProperty(String username, String domain, String property, String value) 
	throws Exception 
	{
		// The parts are joined with '$', so parts that contain '$' can collide: user "a$b" in
		// domain "c" and user "a" in domain "b$c" both give the key "a$b$c$" plus the property
		// name.
		String key = username + '$' + domain + '$' + property;
		this.properties.put(key, value);
	}

	public String retrieveProperty(String username, String domain, String property) 
	throws Exception 
	{
		// Returns null when nothing was stored under this exact key.
		String key = username + '$' + domain + '$' + property;
		return (String)this.properties.get(key);
	}

	public String getLicenseMessage(String string, String string2, String string3) 
	throws Exception 
	{
		return null;
	}

	public String getLicensee() 
	throws Exception 
	{
		return strings[0];
	}

	public String getPassword(String username, String domain) 
	throws Exception 
	{
		return username;
	}

	public void eventUserPresence(String username, String domain, boolean isAvailable) {
	}

	/**
	 * When this provider is the component's host, SessionRegistry.addSession calls
	 * notifyMaxUsersExceeded once a new session would raise the count to 2001.
	 */
	public int getMaxUsers() {
		return 2000;
	}

	public void notifyMaxUsersExceeded() 
	throws ServiceException 
	{
		// Always throws, with code 503; thrown from addSession's limit check, this stops the
		// session from being stored.
		throw new ServiceException(503, strings[1]);
	}

	public boolean setPassword(String username, String password, String domain) 
	throws Exception 
	{
		return true;
	}

	public String processMessage(String username, String domain, String recipientUserpart, String recipientDomain, String remoteAddress, String body) 
	throws Exception 
	{
		return body;
	}

	private static char[] prepare(String string) {
		char[] chars = string.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x57;
		}
		return chars;
	}

	/**
	 * XORs each char in place with a key chosen by its index modulo 5, then interns the resulting
	 * string.
	 */
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0: {
					key = 21;
					break;
				}
				case 1: {
					key = 64;
					break;
				}
				case 2: {
					key = 70;
					break;
				}
				case 3: {
					key = 62;
					break;
				}
				default: {
					key = 87;
					break;
				}
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
