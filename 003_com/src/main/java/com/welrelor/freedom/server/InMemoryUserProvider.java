/*
 * Serves fixed user data from memory: the constructor fills two per-domain maps, keyed by the
 * first two entries of encodedStrings, and getRoster, isExistingUsername and authenticate answer
 * only from those maps. The other UserProvider calls do nothing or return a constant: null, false,
 * -1, encodedStrings[2], or their last argument. No method changes the maps after construction.
 */
package com.welrelor.freedom.server;

import com.valnorel.xmpp.developer.XMPPRosterItem;
import com.welrelor.util.EmptyIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class InMemoryUserProvider implements UserProvider {
	/**
	 * Maps a domain name to a HashMap of username to value; the constructor adds the only two
	 * domains.
	 */
	private HashMap rosters;
	/**
	 * Built once at class load by passing each entry through toXorChars and then fromXorChars; the
	 * rest of the class picks entries by index.
	 */
	private static String[] encodedStrings = { fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")) };

	public InMemoryUserProvider() {
		rosters = new HashMap();
		HashMap jabberTestRoster = new HashMap();
		rosters.put(encodedStrings[0], jabberTestRoster);
		HashMap perfRoster = new HashMap();
		rosters.put(encodedStrings[1], perfRoster);

		// Keys are the decimal strings "0" through "499" ("0" through "999" in the loop below),
		// each value formed by wrapping the number in entries of encodedStrings.
		for (int i = 0; i < 500; i++) {
			jabberTestRoster.put("" + i, encodedStrings[6] + i
					+ encodedStrings[5]);

			jabberTestRoster.put("" + i, encodedStrings[7] + i
					+ encodedStrings[5]);
		}

		for (int i = 0; i < 1000; i++) {
			perfRoster.put("" + i, encodedStrings[6] + i
					+ encodedStrings[5]);

			perfRoster.put("" + i, encodedStrings[7] + i
					+ encodedStrings[5]);
		}
	}

	/**
	 * The username is not consulted, so every user of a domain gets the same roster, and an
	 * unknown domain yields the shared empty iterator.
	 */
	public Iterator getRoster(String username, String domain) throws Exception {
		HashMap roster = (HashMap) rosters.get(domain);
		if (roster == null) return EmptyIterator.getInstance();

		int i = 0;
		ArrayList items = new ArrayList();
		Iterator iterator = roster.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			// The first two entries the HashMap iterator yields get encodedStrings[4] and the rest
			// get [3]: for three entries i goes 0, 1, 2, so only the third gets [3].
			items.add(new XMPPRosterItem((String) entry.getKey(),
					(i++ < 2 ? encodedStrings[4] : encodedStrings[3]), domain, (String) entry
							.getValue()));
		}

		return items.iterator();
	}

	public boolean isExistingUsername(String username, String domain) {

		// True exactly when domain matches one of the two keys the constructor put into rosters;
		// the username is ignored.
		return (!domain.equals(encodedStrings[0]) && !domain
				.equals(encodedStrings[1])) ? false : true;
	}

	public String authenticate(String username, String password, String domain) {
		if (!username.equals(password)) return null;
		// Null for an unknown domain or for a user absent from that domain's map.
		HashMap roster = (HashMap) rosters.get(domain);
		if (roster == null) return null;
		return (String) roster.get(username);
	}

	public boolean setPassword(String username, String currentPassword,
			String newPassword) throws Exception {
		return false;
	}

	public void storeProperty(String username, String domain, String key,
			String value) throws Exception {
	}

	public String retrieveProperty(String username, String domain, String key)
			throws Exception {
		return null;
	}

	public String getLicenseMessage(String user, String arg1, String arg2)
			throws Exception {
		return null;
	}

	public String getLicensee() throws Exception {
		return encodedStrings[2];
	}

	public String processMessage(String username, String arg1, String arg2,
			String arg3, String arg4, String arg5) throws Exception {
		return arg5;
	}

	public void eventUserPresence(String user, String arg1, boolean arg2) {

	}

	public String getPassword(String username, String domain) throws Exception {
		return null;
	}

	public int getMaxUsers() {
		return -1;
	}

	public void notifyMaxUsersExceeded() {
	}

	private static char[] toXorChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] = (char) (chars[0] ^ 0x4c);
		}
		return chars;
	}

	/**
	 * XORs each char in place with one of five values picked by index mod 5 (index 7 gives 7 % 5 =
	 * 2, so 0x3b), then interns the result so equal strings share one instance.
	 */
	private static String fromXorChars(char[] chars) {
		char m;
		char[] buffer = chars;
		for (int i = 0, l = chars.length; i < l; i++) {
			switch (i % 5) {
				case 0 : m = 0x1d ; break;
				case 1 : m = 0x19 ; break;
				case 2 : m = 0x3b ; break;
				case 3 : m = 0x33 ; break;
				default: m = 0x4c;
			}
			buffer[i] = (char) (buffer[i] ^ m);
		}
		return new String(buffer).intern();
	}
}
