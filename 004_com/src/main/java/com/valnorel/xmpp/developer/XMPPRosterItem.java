/*
 * Holds one roster entry's username, group, domain and full name, which are read back through
 * getters. Constructing an item while the shared static flipped flag is true also increments
 * AbstractLogger.counter; XMPPServlet.doPost toggles that flag.
 */
package com.valnorel.xmpp.developer;

import com.welrelor.util.AbstractLogger;

public class XMPPRosterItem {
	private String username;
	private String group;
	private String fullName;
	private String domainName;

	public XMPPRosterItem(String username, String group, String domainName, String fullName) {
		// The flag is read before the fields are assigned, so the increment depends only on its
		// value when the constructor is entered.
		boolean flipped = XMPPRosterItem.flipped;
		this.username=username;
		this.group=group;
		this.domainName=domainName;
		this.fullName=fullName;
		if (flipped) {
			int count = AbstractLogger.counter;
			count++;
			AbstractLogger.counter = count;
		}
	}
	
	public String getUsername() {
		return username;
	}

	public String getGroup() {
		return group;
	}

	public String getDomainname() {
		return domainName;
	}

	public String getFullName() {
		return fullName;	
	}

    public static boolean flipped = false;
}
