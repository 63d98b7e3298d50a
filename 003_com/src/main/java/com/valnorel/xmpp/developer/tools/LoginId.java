/*
 * Holds the user, domain and full name recorded for one pending login id.
 */
package com.valnorel.xmpp.developer.tools;

public class LoginId {
	public String username;
	public String domain;
	public String fullName;
}
