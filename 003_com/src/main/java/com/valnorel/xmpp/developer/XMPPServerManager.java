package com.valnorel.xmpp.developer;

import java.util.Iterator;

public interface XMPPServerManager {

	public static final String MESSAGE_TYPE_CHAT = "chat";

	public static final String MESSAGE_TYPE_MESSAGE = "message";

	public static final String MESSAGE_TYPE_HEADLINE = "headline";

	/**
	 * Start the server.
	 * 
	 * @throws Exception
	 *             if server cannot be started
	 */
	public void start() throws Exception;

	/**
	 * Stop server
	 * 
	 */
	public void stop();

	/**
	 * Query the status of the XMPP SSL connector
	 */
	public boolean isSSLConnectorEnabled();

	/**
	 * Query the port at which the XMPP SSL connector listens
	 */
	public int getSSLPort();

	/**
	 * Query the status of the plain XMPP connector
	 */
	public boolean isPlainConnectorEnabled();

	/**
	 * Query the port at which the plain XMPP connector listens
	 */
	public int getPlainPort();

	/**
	 * Create login details so that a user can login to the XMPP server. Not to
	 * be confused with the XMPPUser functionality in the XMPPPlugin interface.
	 * These login details define the way by which the user connects to the XMPP
	 * and uses a session key rather than any user details.
	 * 
	 */
	public String prepareLoginId(String username, String domainName,
			String resource, String password) throws Exception;

	/**
	 * Send a XMPP message to a user if that user is not offline. returns true
	 * if successfful. <br>
	 * Message fields will be set as follows: <br>
	 * XMPP field -> field in param list in this function (if any) <br>
	 * <code>
	 * 	from -> "from" <br>
	 *  to -> "to" <br>
	 * 	type -> "type" <br>
	 * 	body -> "msg" <br>
	 * 	id -> "id" <br>
	 * </code> <br>
	 * <br>
	 * If the user is offline, the message is not sent and the message should be
	 * stored by the XMPP plugin.
	 * 
	 */
	public boolean sendMessage(String from, String to, String type, String msg,
			String id);

	/**
	 * Broadcasts a message to all online users who are logged into the given
	 * domain. If domainName is null or the empty String, then the message is
	 * broadcasted to all online users of all domains. Server plugins should
	 * generally call the
	 * {@link #sendBroadcastSystemMessage(String, String, String, String)}
	 * function instead. <br>
	 * It is expected that the <code>domainName</code> is a valid name of a
	 * domain registered on this server. If <code>domainName</code> is null or
	 * the empty String then all online users are checked.
	 * 
	 * @param from
	 *            jid of the entity broadcasting the message
	 * 
	 * @param type
	 *            type of message to send. Possible values:
	 *            <ul>
	 *            <li>{@link #MESSAGE_TYPE_CHAT}
	 *            <li>{@link #MESSAGE_TYPE_MESSAGE}
	 *            <li>{@link #MESSAGE_TYPE_HEADLINE}
	 *            <li>all other allowed values for IQ Element<br>
	 *            If any other type is used then it will be <b>ignored</b> and
	 *            <code>message</code> will be used as a default
	 * 
	 * @param subject
	 *            subject of the message
	 * 
	 * @param body
	 *            contents of the message
	 */
	public void sendBroadcastMessage(String from, String type, String subject,
			String body);

	/**
	 * Sends a system message to the user specified by <code>to</code>. The
	 * actual 'illusion' of a system message is
	 * created by giving it a JID with the format of serverName@domainName
	 * rather than of userName@domaiName. This means that only clients
	 * interpreting that the message is a system message will be able to get a
	 * correct set-up. The setting up is completed by the clients and the server
	 * is not concerned with ensuring any communication happens.
	 * 
	 * @param serverName
	 *            A name of a server (used as a descriptor)
	 * 
	 * @param to
	 *            jid of the entity broadcasting the message (usually the user
	 *            who is broadcasting but it can be anybody)
	 * 
	 * @param type
	 *            type of message to send. Possible values:
	 *            <ul>
	 *            <li>{@link #MESSAGE_TYPE_CHAT}
	 *            <li>{@link #MESSAGE_TYPE_MESSAGE}
	 *            <li>{@link #MESSAGE_TYPE_HEADLINE}
	 *            <li>all other allowed values for IQ Element<br>
	 *            If any other type is used then it will be <b>ignored</b> and
	 *            <code>message</code> will be used as a default
	 * 
	 * @param subject
	 *            subject of the message
	 * 
	 * @param body
	 *            contents of the message
	 * 
	 * @return boolean indictating successful send
	 */
	public boolean sendSystemMessage(String serverName, String to, String type,
			String subject, String body);

	/**
	 * Identical function to:
	 * <code>sendBroadcastMessage(String from, String type, String subject, String body)</code>
	 * however this function will be interpreted by the client as a system
	 * message and they should have set up so that when they reply it goes to
	 * the server broadcast message.
	 * 
	 * @param fromName
	 *            A system name which is used as a descriptor not to be confused
	 *            with a user's jid
	 * 
	 * @param type
	 *            type of message to send. Possible values:
	 *            <ul>
	 *            <li>{@link #MESSAGE_TYPE_CHAT}
	 *            <li>{@link #MESSAGE_TYPE_MESSAGE}
	 *            <li>{@link #MESSAGE_TYPE_HEADLINE}
	 *            <li>all other allowed values for IQ Element<br>
	 *            If any other type is used then it will be <b>ignored</b> and
	 *            <code>message</code> will be used as a default
	 * 
	 * @param subject
	 *            subject of the message
	 * 
	 * @param body
	 *            contents of the message
	 */
	public void sendBroadcastSystemMessage(String fromName, String type,
			String subject, String body);

	/**
	 * Test to see if a user is online.
	 * 
	 * @param username
	 *            the name of the user to lookup
	 * @param domainName
	 *            user's corresponding domain
	 * @return true if the user is online
	 */
	public boolean isOnline(String username, String domainName);

	/**
	 * Return an Iterator over <code>String</code>s indicating the usernames
	 * of all online users for the given <code>domainName</code>. If
	 * domainName is null or the empty String, then all users for all domains
	 * are returned.
	 * 
	 * @param domainName
	 *            domain name
	 * @return an <code>Iterator</code> over users who are logged into the
	 *         server, as <code>String</code> objects
	 *         representing usernames only.
	 */
	public Iterator getOnlineUsers(String domainName);

}
