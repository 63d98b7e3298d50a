/*
 * Holds one roster entry's username, group and full name; the constructor sets them and no setter
 * changes them afterwards.
 */
package com.valnorel.b;

public class XMPPRosterItem {

	private String fullName;
	private String group;
	private String username;
	
	public String getFullName() {
	    return fullName;
	}
	
	public String getGroup() {
	    return group;
	}
	
	public String getUsername() {
	    return username;
	}
	
	public XMPPRosterItem(String username, String group, String fullName)
	{
		this.username = username;
		this.group = group;
		this.fullName = fullName;
	}
}
