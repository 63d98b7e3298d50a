/*
 * In-memory UserProvider with two fixed domains, each mapping node keys to stored values, plus a
 * flat property table. The constructor fills the domains; getRoster lists every entry and
 * authenticate looks one up, while most other methods return fixed results.
 */
package com.welrelor.freedom.server;

import com.valnorel.xmpp.developer.XMPPRosterItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class InMemoryUserStore implements UserProvider {
	private HashMap users;
	private Hashtable properties;

	public InMemoryUserStore() {
		users = new HashMap();
		properties = new Hashtable();
		HashMap example = new HashMap();
		// users maps a domain key to its own node-to-value map; the first domain gets nodes "1" to
		// "5", each value ending in its number.
		users.put(strings[5], example);
		HashMap otherUsers = new HashMap();
		users.put(strings[6], otherUsers);
		for (int i = 1; i <= 5; i++)
			example.put("" + i, strings[9] + i);
		// All four puts use one key, so each replaces the last and this domain ends with a single
		// entry holding the final value.
		otherUsers.put("", strings[8]);
		otherUsers.put("", strings[4]);
		otherUsers.put("", strings[3]);
		otherUsers.put("", strings[7]);
	}
	
	/**
	 * Returns a roster item for every user of every stored domain.
	 */
	public Iterator getRoster(String personalDomain, String node) throws Exception {
		// Ignores every parameter: each domain entry becomes a roster item, in HashMap iteration
		// order, which is unspecified.
		ArrayList roster = new ArrayList();
    for (Iterator it = users.entrySet().iterator(); it.hasNext(); ) {
    	Map.Entry e = (Map.Entry) it.next();
    	String host = (String) e.getKey();
    	for (Iterator it2 = ((Map)e.getValue()).entrySet().iterator(); it2.hasNext(); ) {
    		Map.Entry e2 = (Map.Entry) it2.next();
        roster.add(new XMPPRosterItem((String)e2.getKey(), host+strings[0], host, (String)e2.getValue()));
      }
    }
		return roster.iterator();
	}
	
	public void storeProperty(String xmppDomain, String node, String name, String value) throws Exception {
	  // Parts are joined with '$', so ("a$b", "c", "d") and ("a", "b$c", "d") both give "a$b$c$d"
	  // and share one slot; Hashtable throws NullPointerException on a null value.
	  String key = xmppDomain + '$' + node + '$' + name;
	  properties.put(key, value);
	}
	
	public String retrieveProperty(String xmppDomain, String node, String name) throws Exception {
	  String key = xmppDomain + '$' + node + '$' + name;
	  return (String) properties.get(key);
	}
	
	public String getLicenseMessage(String username, String domain, String group) throws Exception {
	  return null;
	}
	
	public String getLicensee() throws Exception {
	  return strings[1];
	}

	public boolean isExistingUsername(String username, String domain) {
		// Any username counts as existing in either built-in domain; a null domain throws
		// NullPointerException.
		if (domain.equals(strings[5]) || domain.equals(strings[6])) {
		  return true;
  	}
		return false;
	}

	public String authenticate(String username, String password, String resource) {
		// Succeeds only when username equals password, which matches getPassword returning the
		// name itself; the third argument selects the domain map, and the result is that node's
		// stored value or null.
		if (username.equals(password)) {
		  HashMap users2 = (HashMap) users.get(resource);
      if (users2 == null) return null;
      return (String) users2.get(username);
		}
  	return null;
	}

	public String processMessage(String from, String node, String fromResource, String toResource, String msg, String vCard) throws Exception {
		return vCard;
	}

	public String getPassword(String from, String resource) throws Exception {
		return from;
	}

	public boolean setPassword(String from, String password, String resource) throws Exception {
		return true;
	}

	public void eventUserPresence(String from, String resource, boolean present) {
		return;
	}
  public int getMaxUsers() {
    // UserRegistry.addUser reads this limit and calls notifyMaxUsersExceeded when one more user
    // would take the total above 2000.
    return 2000;
  }

  public void notifyMaxUsersExceeded() throws StatusException {
    throw new StatusException(503, strings[2]);
  }
  private static String[] strings = {
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
    decodeString(decodeChars("")), 
  };
    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) chars[0] = (char) (chars[0] ^ 0x11);
        return chars;
    }
    private static String decodeString(char[] chars) {
        int length = chars.length;
        char[] chars1 = chars;
        for (int i = 0; length > i; i++) {
            char[] chars2 = chars1;
            int index = i;
            chars2[index] = (char) (chars2[index] ^ (i % 5 == 0 ? 13 : i % 5 == 1 ? 76 : i % 5 == 2 ? 36 : i % 5 == 3 ? 57 : 17));
        }
        return new String(chars1).intern();
    }
}
