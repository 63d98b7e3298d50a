/*
 * In-memory XMPPPlugin that accepts only the domain strings[0] and four fixed users with
 * hard-coded passwords. authenticate maps each user to a JID from the strings table, and getRoster
 * reuses those same entries as full names for the other users. Preferences live in a Hashtable
 * keyed by user, domain and key joined with '$'. Messages pass through unchanged.
 */
package com.valnorel.xmpp.developer.demo;

import com.valnorel.xmpp.developer.XMPPPlugin;
import com.valnorel.xmpp.developer.XMPPRosterItem;
import com.welrelor.oldutil.TNode;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * An example implementation of the freedom XMPPPlugin interface. Preferences
 * are kept in memory.
 * 
 */

public class XMPPPluginExample implements XMPPPlugin {

  /**
   * Shared counter; it rises in storePreference while TNode.enabled is true and is read by
   * eventUserPresence and XMPPDemo.
   */
  public static int updateCount;

  private Hashtable preferences = new Hashtable();

  public boolean isExistingUsername(String username, String domainName) {
    // Calling equals on the domain means a null domain throws NullPointerException rather than
    // returning false.
    if (domainName.equals(strings[0])) {
      // True only for the four literal usernames, and only within domain strings[0]; any other
      // domain gives false.
      if (
          username.equals("") ||
          username.equals("") ||
          username.equals("") ||
          username.equals("")) {
        return true;
      }
    }

    return false;
  }

  public String authenticate(String username, String pwd, String domain) {
    if (domain.equals(strings[0])) {
      // Checks run in order and the first pair matching both username and password returns its
      // JID. A wrong password, an unknown user or another domain falls through to null.
      if (username.equals("") && pwd.equals("")) {
        return strings[1];
      } else if (username.equals("") && pwd.equals("")) {
        return strings[3];
      } else if (username.equals("") && pwd.equals("")) {
        return strings[4];
      } else if (username.equals("") && pwd.equals("")) {
        return strings[2];
      }
    }
    return null;
  }

  /**
   * A simple roster of the example users, leaving out the user asking.
   * 
   * @throws Exception
   * @returns roster item iterator
   */
  public Iterator getRoster(String username, String domainName)
    throws Exception {

    if (domainName.equals(strings[0])) {
      ArrayList encodedXMPPGroupList = new ArrayList();

      // Each fixed user is added unless it is the one asking, so a listed user sees the other
      // three. The first two go in group strings[10], the last two in strings[9]. Full names
      // strings[1], [3], [4], [2] match the JIDs returned by authenticate.
      if (!username.equals("")) {
        encodedXMPPGroupList.add(new XMPPRosterItem("", strings[10], domainName,
          strings[1]));
      }
      if (!username.equals("")) {
        encodedXMPPGroupList.add(new XMPPRosterItem("", strings[10], domainName,
          strings[3]));
      }
      if (!username.equals("")) {
        encodedXMPPGroupList.add(new XMPPRosterItem("", strings[9], domainName,
          strings[4]));
      }
      if (!username.equals("")) {
        encodedXMPPGroupList.add(new XMPPRosterItem("", strings[9], domainName,
          strings[2]));
      }

      return encodedXMPPGroupList.iterator();
    } else {
      // Under XMPPPlugin's contract, a null roster means all users.
      return null;
    }
  }

  public void storePreference(
      String username,
      String domainName,
      String key,
      String value) throws Exception {
    int currentCount = updateCount;
    // For example, user "u", domain "d" and key "k" give the entry "u$d$k". Hashtable rejects a
    // null value, so storing null throws NullPointerException.
    String entry = username + '$' + domainName + '$' + key;
    preferences.put(entry, value);
    if (TNode.enabled) {
      updateCount = ++currentCount;
    }
  }

  public String retrievePreference(
      String username,
      String domainName,
      String key) throws Exception {
    String entry = username + '$' + domainName + '$' + key;
    // Returns null when no preference was stored for that user, domain and key.
    return (String) preferences.get(entry);
  }

  public String getPassword(String username, String domainName) throws Exception {
    // Reports the username itself as the plain-text password.
    return username;
  }

  public void eventUserPresence(String username, String domainName, boolean online)
      throws Exception {
    int currentCount = updateCount;
    // Prints strings[6], then user@domain, then strings[8], then strings[7] if online or
    // strings[5] if not.
    System.out.println(
      strings[6] + username + '@' + domainName + strings[8]
      + (online ? strings[7] : strings[5]));
    // Uses the count read on entry; when it is nonzero, each presence event flips the global
    // TNode.enabled flag.
    if (currentCount != 0) {
      TNode.enabled = !TNode.enabled;
    }
  }

  public String processMessage(
      String from,
      String to,
      String type,
      String originalContent) throws Exception {
    // Returns the input rather than null. Under XMPPPlugin's contract, a non-null result is
    // written back to the sender instead of being delivered to the recipient.
    return originalContent;
  }

  private static char[] stringToChars(String str) {
    char[] chars = str.toCharArray();
    if (chars.length < 2)
      chars[0] = (char) (chars[0] ^ 0x2d);
    return chars;
  }

  private static String xorDecode(char[] str) {
    // XOR each character with a key repeating every five positions
    for (int i = 0, length = str.length; i < length; i++) {
      // The key for position i is entry i mod 5 of 0x5c, 0x6e, 0x09, 0x18, 0x2d.
      switch (i % 5) {
        case 0:
          str[i] = (char) (str[i] ^ 0x5c);
          break;
        case 1:
          str[i] = (char) (str[i] ^ 0x6e);
          break;
        case 2:
          str[i] = (char) (str[i] ^ 0x09);
          break;
        case 3:
          str[i] = (char) (str[i] ^ 0x18);
          break;
        default:
          str[i] = (char) (str[i] ^ 0x2d);
      }
    }
    return new String(str).intern();
  }

  /**
   * Eleven entries, used as follows: 0 is the domain; 1 to 4 are the JIDs and full names; 5 to 8
   * are presence message parts; 9 and 10 are roster groups.
   */
  private static String[] strings = {
    xorDecode(stringToChars("")),
    xorDecode(stringToChars("")),
    xorDecode(stringToChars("")),
    xorDecode(stringToChars("")),
    xorDecode(stringToChars("")),
    xorDecode(stringToChars("")),
    xorDecode(stringToChars("")),
    xorDecode(stringToChars("")),
    xorDecode(stringToChars("")),
    xorDecode(stringToChars("")),
    xorDecode(stringToChars(""))
  };
}
