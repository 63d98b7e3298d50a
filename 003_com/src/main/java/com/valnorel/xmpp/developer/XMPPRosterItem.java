/*
 * Holds one roster entry's username, group, domain and full name, which are set only in the
 * constructor and read through getters.
 */
package com.valnorel.xmpp.developer;

import com.welrelor.oldutil.TNode;

/**
 * An entry in a user's roster. Contains information about <group, username,
 * full name>
 * 
 */
public class XMPPRosterItem {

	/**
	 * Shared by every instance. XMPPServlet increments it, and the constructor below reads it.
	 */
	public static int updateCount;
	
	private String username;

	private String group;

	private String fullName;

	private String domainName;

	public XMPPRosterItem(String username, String group, String domainName,
			String fullName) {
		int currentCount = updateCount;
		this.username = username;
		this.group = group;
		this.domainName = domainName;
		this.fullName = fullName;
		
		// When the shared updateCount is nonzero, each construction flips the global TNode.enabled
		// flag.
		if (currentCount != 0) {
			TNode.enabled = !TNode.enabled;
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
}
