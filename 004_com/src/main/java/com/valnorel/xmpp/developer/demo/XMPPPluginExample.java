/*
 * Implements XMPPPlugin with fixed sample data for a single domain held in the decoded
 * sampleStrings table. User lookups, authentication and rosters answer only for that domain, while
 * preferences live in an in-memory Hashtable keyed by user, domain and preference name. Presence
 * events are printed to standard output, and messages pass through unchanged. The static counter
 * is incremented by storePreference when AbstractLogger.counter is nonzero, and it is read by
 * XMPPDemo and eventUserPresence.
 */
package com.valnorel.xmpp.developer.demo;

import com.valnorel.xmpp.developer.XMPPPlugin;
import com.valnorel.xmpp.developer.XMPPRosterItem;
import com.welrelor.util.AbstractLogger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class XMPPPluginExample implements XMPPPlugin {
	/**
	 * Shared by every instance and by XMPPDemo; it is written only in storePreference.
	 */
	public static int counter;
    public XMPPPluginExample() {
        preferences = new Hashtable();
    }

    /**
     * Returns true only for the domain sampleStrings[8] combined with one of four fixed usernames;
     * domainName must not be null, because equals is called on it.
     */
    public boolean isExistingUsername(String username, String domainName) {
        if (domainName.equals(sampleStrings[8])) {
	        return (
			        username.equals("") ||
			        username.equals("") ||
			        username.equals("") ||
					username.equals(""));
        } else {
            return false;
        }
    }

    /**
     * Checks the fixed username and password pairs in order and returns the display name for the
     * first match, which is sampleStrings 6, 10, 9 or 5; it returns null for any other pair or any
     * other domain.
     */
    public String authenticate(String username, String password, String domainName) {
        if (domainName.equals(sampleStrings[8])) {
                if (username.equals("") && password.equals("")) {
                return sampleStrings[6];
            } else if (username.equals("") && password.equals("")) {
                return sampleStrings[10];
            } else if (username.equals("") && password.equals("")) {
                return sampleStrings[9];
            } else if (username.equals("") && password.equals("")) {
                return sampleStrings[5];
            }
        }
        return null;
    }

    /**
     * Builds a new list on each call holding up to four items, two in group sampleStrings[7] and
     * two in group [4]; an unknown domain yields null rather than an empty iterator.
     */
    public Iterator getRoster(String username, String domainName) throws Exception {
        if (domainName.equals(sampleStrings[8])) {
            ArrayList<XMPPRosterItem> roster = new ArrayList<XMPPRosterItem>();

            // Each entry is added only when the requesting username differs from the fixed name
            // tested just before it.
            if (!username.equals("")) {
	            roster.add(new XMPPRosterItem("", sampleStrings[7], domainName, sampleStrings[6]));
            }
            if (!username.equals("")) {
	            roster.add(new XMPPRosterItem("", sampleStrings[7], domainName, sampleStrings[10]));
            }
            if (!username.equals("")) {
	            roster.add(new XMPPRosterItem("", sampleStrings[4], domainName, sampleStrings[9]));
            }
            if (!username.equals("")) {
	            roster.add(new XMPPRosterItem("", sampleStrings[4], domainName, sampleStrings[5]));
            }

            return roster.iterator();
        } else {
            return null;
        }
    }

    /**
     * The key joins the three parts with '$'; for example, user u, domain d and preference theme
     * give the key u$d$theme.
     */
    public void storePreference(String username, String domainName, String prefName, String prefValue) throws Exception {
	    int counter1=XMPPPluginExample.counter;
	    StringBuffer key = new StringBuffer();
	    key.append(username);
	    key.append('$');
	    key.append(domainName);
	    key.append('$');
	    key.append(prefName);

	    // Hashtable.put replaces any earlier value under the same key and throws
	    // NullPointerException for a null prefValue.
	    preferences.put(key.toString(), prefValue);

	    // counter1 was read before the put, so the static counter becomes its entry value plus
	    // one.
	    if (AbstractLogger.counter != 0) {
	        counter1++;
	        counter = counter1;
	    }
    }

    /**
     * Rebuilds the same '$'-joined key that storePreference uses and returns null if nothing was
     * stored under it.
     */
    public String retrievePreference(String username, String domainName, String prefName) throws Exception {
        StringBuffer key = new StringBuffer();
        key.append(username);
        key.append('$');
        key.append(domainName);
        key.append('$');
        key.append(prefName);

        return (String) preferences.get(key.toString());
    }

    /**
     * Returns the username itself as the password, for every user and domain.
     */
    public String getPassword(String username, String domainName) throws Exception {
        return username;
    }

    /**
     * Prints username@domain between decoded labels, choosing sampleStrings[3] when the user is
     * online and [0] when offline.
     */
    public void eventUserPresence(String username, String domainName, boolean isOnline) throws Exception {
	    boolean c=XMPPPluginExample.counter!=0;

	    System.out.println(sampleStrings[2] + username + '@' + domainName + sampleStrings[1] + (isOnline ? sampleStrings[3] : sampleStrings[0]));

	    // c was computed before printing, so AbstractLogger.counter rises by one for each event
	    // whenever XMPPPluginExample.counter was nonzero on entry.
	    if (c)
		    AbstractLogger.counter++;
    }

    /**
     * Returns the body unchanged and ignores the sender, domain and recipient.
     */
    public String processMessage(String fromUsername, String domainName, String to, String msgBody) throws Exception {
        return msgBody;
    }

    /**
     * Created in the constructor, so each plugin object keeps its own preferences; Hashtable
     * synchronizes each put and get.
     */
    private Hashtable preferences;

    /**
     * Eleven decoded strings, indexed 0 to 10 by the methods above; index 8 is the only domain the
     * plugin serves.
     */
    private static String [] sampleStrings= {xorToString(xorChars("")),
                                             xorToString(xorChars("")),
	                                         xorToString(xorChars("")),
	                                         xorToString(xorChars("")),
	                                         xorToString(xorChars("")),
	                                         xorToString(xorChars("")),
	                                         xorToString(xorChars("")),
                                             xorToString(xorChars("")),
                                             xorToString(xorChars("")),
                                             xorToString(xorChars("")),
                                             xorToString(xorChars(""))};

	/**
	 * A one-character input is XORed with the key's last value before xorToString runs.
	 */
	private static char[] xorChars(String in)
	{
		char[] xorChars = in.toCharArray();
		if (xorChars.length < 2)
			xorChars[0] ^= 0x1B;
		return xorChars;
	}

	/**
	 * XORs each char in place with a five-value key chosen by index modulo 5, then interns the
	 * result.
	 */
	private static String xorToString(char[] xorChars)
	{
		// use 40 bit key
		for (int i=0; i< xorChars.length;i++)
		{
			switch (i%5)
			{
				case 0: xorChars[i] ^= 'w';break;
				case 1: xorChars[i] ^= 'j';break;
				case 2: xorChars[i] ^= 'u';break;
				case 3: xorChars[i] ^= 0x0E;break;
				default: xorChars[i] ^= 0x1B; break;
			}
		}
		// intern string
		return new String(xorChars).intern();
	}
}
