package com.valnorel.xmpp.developer;

import java.util.Iterator;

/**
 * This interface describes how Freedom interacts with the XMPP server code. A
 * reference to an object implementing this interface must be given to the
 * XMPPServerManager in use.
 * <p>
 * XMPPPlugin has two tasks, one is checking valid user details and allowing
 * users (system) to communicate to one another via the XMPP server. The other
 * task is storing connection specific details.
 * 
 */
public interface XMPPPlugin {
	/**
	 * 
	 * Provides the password to a user. Password must be in plain text
	 * rather than encoded/needs be able to be authenticated for.
	 */
	public String getPassword(String username, String domain) throws Exception;

	/**
	 * Returns true if there is a valid username.
	 */
	public boolean isExistingUsername(String username, String domainName)
			throws Exception;

	/**
	 * Authenticate. If pwd matches username then the user's JID is returned. If
	 * the usename does not exist, or pwd does match then null is returned.
	 */
	public String authenticate(String username, String pwd, String domain)
			throws Exception;

	/**
	 * Return all the users groups (or subscribed to users). Returning null
	 * means all users
	 */
	public Iterator getRoster(String username, String domain) throws Exception;

	public void eventUserPresence(String username, String domain,
			boolean available) throws Exception;
	/**
	 * @param from where the xml is comming from
	 * @param to who is the recipient of the xml
	 * @param type the xml tag that identifies the message type
	 * @param originalContent the entire xml msg that the server received
	 * @return null if message should be sent without any changes in the original <code>xmlMessage</code>.
	 * The XmlMessage param should not be modified by this method.
	 * however, if the message needs to be modified, this method must return the new xml string (the entire xml msg should be in the return value).
	 * also, if this functions returns non-null value, the xml string returned by this method will be written back to the client (sender),
	 * and the message will NOT be sent to the <code>to</code> address.
	 */
	public String processMessage(String from, String to, String type,
			String originalContent) throws Exception;

	/**
	 * Implementing methods should store the preference in a persistent storage.
	 * 
	 */
	public void storePreference(String username, String domain, String key,
			String value) throws Exception;

	/**
	 * Implementing methods should return the corresponding
	 * String value for the specified key.
	 */
	public String retrievePreference(String username, String domain, String key)
			throws Exception;
}
