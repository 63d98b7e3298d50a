package com.welrelor.freedom.net;

import com.welrelor.freedom.xml.XmlElement;
import com.welrelor.util.LeveledLogger;

import java.util.Hashtable;
import java.util.Iterator;

/**
 Represents a user session for this server: if a user is logged onto
 three different clients on the same server instance, it will correspond
 to a single UserSession link that is valid as long as at least one of
 these links is alive.<p>If all these links drop, the UserSession is
 discarded by the UserRegistry; this happens through a call to
 UserSession.removeConnection.
 @see UserRegistry
 */
public class UserSession {
  /**
   String representing the current user's domain
   */
  String domain;

  /**
   String; fundamental JID field for this username
   */
  String username;

  /**
   An object representing the resource of this connection
   */
  String resource;

  /**
   PresenceHandler of this UserSession
   */
  PresenceHandler presenceHandler;

  /**
   All connections of this session, hashed by their resource.
   */
  Hashtable connections = new Hashtable();

  /**
   Best chosen connection of this session based on their priorities.
   */
  ClientConnection bestConnection;

  /**
   @param stanza a stanza to deliver <i>only</i> to this user's best connection
   */
  public void sendStanza(XmlElement stanza) {
    bestConnection.sendStanza(stanza);
  }

/**
 * Returns the connection relative to this session having given resource.
 * A <code>null</code> or empty resource selects the best connection.
 *
 * @param resource the resource of the connection looked for
 * @return the connection relative to this session having given resource.
 */
public ClientConnection getConnection(String resource) {
  ClientConnection connection;
  if(resource == null)
    connection = this.bestConnection;
  else
  if(resource.length() == 0)
    connection = this.bestConnection;
  else
    connection = (ClientConnection) connections.get(resource);
  return (connection == null) ? null : connection;
}

/**
 * Returns the current default connection relative
 * to this UserSession, or <code>null</code> if there
 * isn't one. This is an alias to
 * <code>this.getConnection(null)</code>.
 *
 * @return a connection for this UserSession
 * @see UserSession#getConnection(String)
 */
public ClientConnection getDefaultConnection() {
  return getConnection(null);
}

  /**
   * Removes a connection from this session, by resource.
   * If all connections are ever removed from this object, removes it
   * from the user registry.
   * @param connection the connection to be removed (never <code>null</code>)
   */
  public void removeConnection(ClientConnection connection) {
    connections.remove(connection.getJid().getResource());

    bestConnection = null;
    if (connections.size() == 0)
      XmppEngine.getInstance().userRegistry.removeUser(this);
    else {
      Iterator conns = connections.values().iterator();
      if (conns.hasNext()) {
        bestConnection = (ClientConnection) conns.next();
        while (conns.hasNext()) {
          ClientConnection conn = (ClientConnection) conns.next();
          if (conn.getPriority() > bestConnection.getPriority())
            bestConnection = conn;
        }
      }
      if (bestConnection == null)
        XmppEngine.getInstance().userRegistry.removeUser(this);
      else { //send a new presence to best peer
        XmlElement presence = new XmlElement("presence");
        presence.setConnection(bestConnection);
        presence.setAttribute("type", "available");
        try {
          getPresenceHandler().routeStanza(presence);
        } catch (StreamException always_ignored) {
          LeveledLogger.getInstance().log(XmppEngine.LEVEL_ERROR, always_ignored);
        }
      }
    }
  }

  /**
   * Adds a connection to this UserSession. The connection
   * is added to the <code>connections</code> table and
   * <code>bestConnection</code> is updated from the priorities.
   * Any previous connection of same resource is closed so
   * that there may be only one connection of a given resource
   * present at any given time for a session.
   * @param connection the connection to add
   * @see #removeConnection
   */
  public void addConnection(ClientConnection connection) {
    ClientConnection previous = (ClientConnection) connections.put(connection.getJid().getResource(), connection);
    if (previous != null)
      try {
        previous.close2();
      } catch (Throwable ignore) {
        LeveledLogger.getInstance().log(XmppEngine.LEVEL_WARN, ignore);
      }

    if (bestConnection == null)
      bestConnection = connection;
    else if (bestConnection.getPriority() <= connection.getPriority())
      bestConnection = connection;
  }

  /**
   * Makes the given connection the best connection if its priority
   * is not lower than the current best connection's priority.
   * @param connection given connection
   */
  public void updateBestConnection(ClientConnection connection) {
    if (bestConnection.getPriority() <= connection.getPriority())
      bestConnection = connection;
  }

  /**
   * Return an Iterator to enumerate the connections of this UserSession.
   * @return Iterator to enumerate the connections of this UserSession.
   */
  public Iterator connectionIterator() {
    return connections.values().iterator();
  }

  /**
   Returns this session's PresenceHandler object
   */
  public PresenceHandler getPresenceHandler() {
    return presenceHandler;
  }

  /**
   Sets this user's resource
   @param string represents the resource this user should be accessible as.
   @see #getResource
   */
  public void setResource(String string) {
    resource = string;
  }

  /**
   Returns this user's default access resource
   @see #setResource
   */
  public String getResource() {
    return resource;
  }

  /**
   Returns this user's domain
   @return a string containing this user's domain.
   */
  public String getDomain() {
    return domain;
  }

  /**
   Returns this user's username
   @return a string containing this user's username.
   */
  public String getUsername() {
    return username;
  }

  /**
   * Constructor. Sets the username and domain of this session;
   * the resource defaults to the username.
   * @param userId username for this session.
   * @param domain the user's domain
   */
  public UserSession(String userId, String domain) {
    this.presenceHandler = new PresenceHandler(userId);
    this.username = userId;
    this.domain = domain;
    resource = userId;
  }
}
