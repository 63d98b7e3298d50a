package com.welrelor.freedom.net;

import com.welrelor.freedom.xml.XmlElement;
import com.welrelor.util.EmptyIterator;
import com.welrelor.util.EnumerationIterator;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 Keep track of users currently connected to this server, indexed by server realm and username.
 */
public class UserRegistry {
  /**
   Hashtable of usernames, hashed by domain (realm).
   Each value is, in turn, a Hashtable of UserSession objects hashed by username;
   */
  private Hashtable usersByDomain = new Hashtable();

  /**
   Returns an Iterator walking the domains contained by this registry
   @return the requested Iterator
   */
  public Iterator getDomains() {
    return usersByDomain.keySet().iterator();
  }

  /**
   Returns an Iterator walking the users contained by this registry
   @param domain Domain for the list of users (never <code>null</code>)
   @return the requested Iterator
   */
  public Iterator getUsers(String domain) {
    Hashtable users = (Hashtable) usersByDomain.get(domain);
    if(users == null)
      return EmptyIterator.getInstance();
    return new EnumerationIterator(users.elements());
  }

  /**
   Add a new user to this registry. If a maximum number of users is set and
   would be exceeded, the user provider is notified through
   <code>notifyMaxUsersExceeded()</code>.
   @param session the user to add; its domain and username are used for indexing. Cannot be null
   */
  public void addUser(UserSession session) throws StreamException {
    //First, check if maximum number of sessions has been exceeded:
    int maxUsers = XmppEngine.getInstance().getEventHandler().getMaxUsers();
    if (maxUsers != -1) {
      int total = 0;
      Enumeration domainsEnum = usersByDomain.elements();
      while (domainsEnum.hasMoreElements())
        total+=((Hashtable) domainsEnum.nextElement()).size();
      total++;
      if (total > maxUsers)
        XmppEngine.getInstance().getEventHandler().notifyMaxUsersExceeded();
    }

    String domain = session.getDomain();
    Hashtable users = (Hashtable) usersByDomain.get(domain);
    if(users == null) {
      users = new Hashtable();
      usersByDomain.put(domain, users);
    }
    users.put(session.getUsername(), session);
  }

  /**
   Remove a user from this registry.
   @param session the user to remove; its domain and username are used for indexing. Cannot be null
   */
  public void removeUser(UserSession session) {
    String domain = session.getDomain();
    Hashtable users = (Hashtable) usersByDomain.get(domain);
    if(users != null)
      users.remove(session.getUsername());
  }

  /**
   Broadcast a stanza to all users within this stanza's source domain.
   @param username string, representing the username to be excluded
   from the broadcast list.
   @param stanza will be routed to every active user on the stanza's source client domain.
   */
  public void broadcastExcept(String username, XmlElement stanza) {
    Iterator users = getUsers(stanza.getConnection().getDomain());
    while (users.hasNext()) {
      UserSession next = (UserSession) users.next();
      if (!next.username.equals(username))
        next.sendStanza(stanza);
    }
  }

  /**
   Returns the connected UserSession of given username and domain, or a new one
   if the user exists but is not connected.
   @param username the username to look for (never <code>null</code>)
   @param domain the domain for the username (never <code>null</code>)
   @return the loaded UserSession
   @exception Exception if the user does not exist or the user provider fails
   */
  public UserSession loadUser(String username, String domain) throws Exception {
    UserSession session = findUser(username, domain);

    if (session == null)
      if (!XmppEngine.getInstance().eventHandler.isExistingUsername(username, domain))
        throw new StreamException(404, username + '@' + domain);
      else
        session = new UserSession(username, domain);
    return session;
  }

  /**
   Returns whether or not a user of given username/domain
   is currently logged onto this server.
   @param username the username to look for (never <code>null</code>)
   @param domain the domain for the username (never <code>null</code>)
   @return <code>true</code> iff this user is logged onto
   this server
   */
  public boolean hasUser(String username, String domain) {
    return findUser(username, domain) != null;
  }

  /**
   Find a UserSession by its JID.
   @param jid the UserSession to look for by JID (never <code>null</code>)
   @return the UserSession of given JID
   @exception StreamException if no active UserSession could be found
   */
  public UserSession getUserByJid(Jid jid) throws StreamException {
    UserSession session = findUserByJid(jid);
    if (session == null)
      throw new StreamException(404, jid.getNode());
    return session;
  }

  /**
   Find a UserSession by its username and domain (realm).
   @param username the username to look for (never <code>null</code>)
   @param domain the domain for the username (never <code>null</code>)
   @return the UserSession associated with that username
   @exception StreamException if no active UserSession could be found
   */
  public UserSession requireUser(String username, String domain)
  throws StreamException {
    UserSession session = findUser(username, domain);
    if (session == null)
      throw new StreamException(404, username + '@' + domain);
    return session;
  }

  /**
   Find a UserSession by its username and domain (realm).
   @see #requireUser
   @param username the username to look for (never <code>null</code>)
   @param domain the domain for the username (never <code>null</code>)
   @return the UserSession associated with that username or <code>null</code>
   if no such user is currently connected to this server.
   */
  public UserSession findUser(String username, String domain) {
    Hashtable userByUsername = (Hashtable) usersByDomain.get(domain);
    if(userByUsername != null)
      return (UserSession) userByUsername.get(username);
    return null;
  }

  /**
   Find a UserSession by its JID.
   @see #getUserByJid
   @param jid the UserSession to look for by JID (never <code>null</code>)
   @return the UserSession of given JID or <code>null</code>
   if that UserSession is not connected to this server at this time
   */
  public UserSession findUserByJid(Jid jid) {
    return findUser(jid.getNode(), jid.getDomain());
  }
}
