/*
 * Declares the operations a user store must offer, each addressing a user by a domain and node
 * pair: roster lookup, existence checks, authentication, password access, per-user properties,
 * presence events, user-count limits and message processing.
 */
package com.welrelor.freedom.server;

import java.util.Iterator;

public interface UserProvider{
	Iterator getRoster(String domain,String node) throws Exception;

	boolean isExistingUsername(String domain,String node) throws Exception;

	String authenticate(String domain, String node, String password) throws Exception;

	String getPassword(String domain, String node) throws Exception;

	boolean setPassword(String domain, String node, String password) throws Exception;

	void storeProperty(String domain, String node, String key, String value) throws Exception;

	String retrieveProperty(String domain, String node, String key) throws Exception;

	String getLicenseMessage(String domain, String node, String filename) throws Exception;

	String getLicensee() throws Exception;

	void eventUserPresence(String domain,String node,boolean onlineOffline);

	int getMaxUsers();

	/**
	 * Implementations report an exceeded user limit by throwing StatusException.
	 */
	void notifyMaxUsersExceeded() throws StatusException;

	/**
	 * Takes the sender and recipient as strings alongside the owning domain and node, and returns
	 * a String result.
	 */
	String processMessage(String domain, String node, String from, String to, String nick, String body) throws Exception;
}
