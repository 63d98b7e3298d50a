/*
 * Serves a fixed, generated user directory from memory through the server's user-provider
 * interface. The constructor fills two domain maps with numbered user ids. getRoster turns one
 * domain's map into roster items, and authenticate accepts a login only when the password equals
 * the username and that id exists in the domain. Existence checks look only at the domain, and the
 * password, property, presence and licensing hooks either return fixed values or do nothing.
 */
package com.welrelor.freedom.server;

import com.valnorel.xmpp.developer.XMPPRosterItem;
import com.welrelor.util.EmptyIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class InMemoryUserStore
  implements UserProvider
{
  /**
   * Maps a domain key to a HashMap from user id (a decimal string) to the display name stored for
   * it; only the constructor fills it.
   */
  private HashMap users = new HashMap();

  public InMemoryUserStore() {
    int debugFlag = Connection2.debugFlag;
    HashMap smallDomainUsers = new HashMap();
    users.put(encodedStrings[1], smallDomainUsers);
    HashMap largeDomainUsers = new HashMap();
    users.put(encodedStrings[3], largeDomainUsers);

    // When Connection2.debugFlag is zero this adds ids "0" to "499". Both puts use the same key,
    // so each id keeps the second name built for it.
    for (int i = 0; i < 500; i++) {
      String name = encodedStrings[2] + i + encodedStrings[0];
      smallDomainUsers.put("" + i, name);
      name = encodedStrings[4] + i + encodedStrings[0];
      smallDomainUsers.put("" + i, name);
      if (debugFlag != 0) {
        break;
      }
    }

    // Same scheme for the larger domain, with ids "0" to "999".
    for (int i = 0; i < 1000; i++) {
      String name = encodedStrings[2] + i + encodedStrings[0];
      largeDomainUsers.put("" + i, name);
      name = encodedStrings[4] + i + encodedStrings[0];
      largeDomainUsers.put("" + i, name);
      if (debugFlag != 0) {
        break;
      }
    }
  }

  /**
   * The resource argument selects the domain map, and an unknown domain yields an empty iterator
   * rather than null. Each map entry becomes one roster item, with the id as jid and the stored
   * name as display.
   */
  public Iterator getRoster(String key, String resource) throws Exception
  {
    int debugFlag = Connection2.debugFlag;
    HashMap h = (HashMap)users.get(resource);
    if (h == null) {
      return EmptyIterator.getInstance();
    }
    int i = 0;
    ArrayList roster = new ArrayList();
    Set entries = h.entrySet();
    for (Iterator iter = entries.iterator(); iter.hasNext(); ) {
      Map.Entry e = (Map.Entry)iter.next();
      String jid = (String)e.getKey();
      String display = (String)e.getValue();
      // The first two entries visited get one status and later ones get the other; HashMap order
      // is unspecified, so which ids get the first status is not fixed.
      String status = (i < 2) ? encodedStrings[6] : encodedStrings[5];
      XMPPRosterItem item = new XMPPRosterItem(jid, status, resource, display);
      roster.add(item);
      i++;
      if (debugFlag != 0) {
        break;
      }
    }
    return roster.iterator();
  }

  /**
   * The username is ignored: this answers true whenever the domain is one of the two built-in
   * keys, and a null domain throws NullPointerException.
   */
  public boolean isExistingUsername(String username, String domain)
  {
    if ((domain.equals(encodedStrings[1])) || (domain.equals(encodedStrings[3]))) {
      return true;
    }
    return false;
  }

  public String getPassword(String username, String domain) throws Exception
  {
    return null;
  }

  public boolean setPassword(String username, String password, String domain)
    throws Exception
  {
    return false;
  }

  /**
   * Example: username "7" with password "7" in a built-in domain returns that user's stored name,
   * while "7"/"8" or an id outside the map returns null. A null username throws
   * NullPointerException.
   */
  public String authenticate(String username, String password, String domain)
  {
    if (username.equals(password)) {
      HashMap map = (HashMap)users.get(domain);   
      if (map == null) {
        return null;
      }
      return (String)map.get(username);
    }
    return null;
  }

  public void eventUserPresence(String username, String domain, boolean online)
  {
  }

  public String retrieveProperty(String propertyName, String extension, String username)
    throws Exception
  {
    return null;
  }

  public void storeProperty(String propertyName, String extension, String username, String content)
    throws Exception
  {
  }

  public int getMaxUsers()
  {
    return -1;
  }

  public void notifyMaxUsersExceeded()
  {
  }

  public String getLicenseMessage(String domain, String component, String token)
    throws Exception
  {
    return null;
  }

  public String getLicensee()
    throws Exception
  {
    return encodedStrings[7];
  }

  /**
   * Passes the body through unchanged and ignores the other fields.
   */
  public String processMessage(String message_id, String from, String to, String subject, String thread, String body)
    throws Exception
  {
    return body;
  }


private static char[] toXorChars (String compressed)
{
  char[] raw = compressed.toCharArray();
  if (raw.length < 2) {
    raw [0] ^= 0x5a;
  }
  return raw;
}

private static String xorDecode(char[] raw)
{
  /* XOR decode */
  char[] result = raw;
  for(int i = 0, len=raw.length; i<len; ++i)
    result[i] ^= 
      ((byte)"6eT(Z".charAt (i % 5));
  return new String(raw).intern();
}

private static String[] encodedStrings = {
  xorDecode (toXorChars("")),
  xorDecode (toXorChars("")),
  xorDecode (toXorChars("")),
  xorDecode (toXorChars("")),
  xorDecode (toXorChars("")),
  xorDecode (toXorChars("")),
  xorDecode (toXorChars("")),
  xorDecode (toXorChars(""))
};
}
