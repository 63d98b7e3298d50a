package com.welrelor.freedom.net;

import com.welrelor.freedom.handlers.ChatManager;
import com.welrelor.freedom.xml.ConnectionSource;
import com.welrelor.freedom.xml.RoutedText;
import com.welrelor.freedom.xml.XmlElement;
import com.welrelor.util.LeveledLogger;
import app.common.WaitQueue;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 Wrapper class for a physical connection. Connections should be an I/O facade,
 no more no less. Any kind of input should be stripped of tags (this isn't
 the XMPP marshaller or anything of the sort, just a physical connection) to
 extract the inbound stanzas. Similarly, any call from the application
 level to send a stanza on some connection should be translated to the
 correct XML representation (if required, of course; certain connections
 require no encoding) and sent to its user.
 */

public abstract class ClientConnection {
  /**
    States of a ClientConnection
   */
  public final static int STATE_DISCONNECTED = 1,
                          STATE_CONNECTED = 2,
                          STATE_AUTHENTICATED = 3,
                          STATE_AVAILABLE = 4,
                          STATE_CLOSING = 5;

  /**
   Current state of this connection
  */
  int state;

  /**
   String representing the current user's domain
   */
  private String domain;

  /**
   Room subscriptions of this connection
   */
  private Vector subscriptions;

  /**
   User-related fields
   */
  private String resource;
  private PresenceState presence = new PresenceState();
  private UserSession user;
  private Jid jid;
  private int priority;

  /**
   The WaitQueue receiving outbound data of this connection
   */
  protected WaitQueue stanzaWriter;

  /**
   A TimerTask implementation used to invoke close2()
   when this connection does not reach STATE_AVAILABLE in time.
   @see TimeoutTask
   */
  private TimerTask timeoutTask;

  /**
   Shared daemon Timer running the timeout tasks.
   @see TimeoutTask
   */
  private static Timer timer = new Timer(true);

  /**
   Returns the WaitQueue implementation for
   this ClientConnection.
   @return the WaitQueue for this connection
  */
  protected abstract WaitQueue createWriter();

  /**
   Makes every subscription of this connection leave its room,
   passing along the given stanza.
   @param stanza the stanza passed to each leave
   */
  public void deliverToSubscribers(XmlElement stanza) {
    if (subscriptions != null)
      for (Enumeration subs = subscriptions.elements(); subs.hasMoreElements();) {
        Subscription sub = (Subscription) subs.nextElement();
        ChatManager.getInstance().leaveRoom(sub.username, sub.domain, stanza);
      }
  }

  /**
   Adds a subscription of this connection.
   @param username username of the subscription
   @param domain domain of the subscription
   */
  public void addSubscription(String username, String domain) {
    if (subscriptions == null)
      subscriptions = new Vector();
    subscriptions.add(new Subscription(this, username, domain));
  }

  /**
   * Returns the user bound to this connection.
   * @return the user attached to this connection
   * @throws RuntimeException if no user is attached yet
   */
  public UserSession getUser() {
    if (user == null)
      throw new RuntimeException("User not set yet!");
    return user;
  }

  /**
   * Attaches a UserSession to this connection, adds this connection
   * to it and registers the user in the UserRegistry. If registering
   * fails, <code>this.user</code> is set back to <code>null</code> and
   * the StreamException is rethrown.
   * @param user a UserSession instance
   */
  public void attachUser(UserSession user) throws StreamException {
    if (this.user != null)
      throw new RuntimeException("User already set to '" + this.user + "'");
    this.user = user;
    this.user.addConnection(this);
    try {
      XmppEngine.getInstance().userRegistry.addUser(this.user);
    } catch (StreamException e) {
      this.user.removeConnection(this);
      this.user = null;
      throw e;
    }
  }

  /**
   Queue data for outbound sending
   @param code the data to be sent outbound along this Connection; should never be <code>null</code>
   */
  public void queueConnection(ConnectionSource code) {
    stanzaWriter.put(code);
  }

  /**
   Send a stanza to this connection's client. No verification is performed
   on whether or not stanza.getTo() refers to this client.
   @param stanza the outbound stanza.
  */
  public void sendStanza(XmlElement stanza) {
    queueConnection(new RoutedText(this, stanza));
  }

  /**
   Shuts down the underlying streams of this connection.
   Called by <code>close2</code>.
   @throws IOException to signal e.g. exceptions on a socket
   */
  protected abstract void closeStream() throws IOException;

  /**
   * Close this connection: if it was available, sends an unavailable
   * presence for its user; then closes the streams, sets the state to
   * STATE_DISCONNECTED and removes this connection from its user.
   * @throws IOException if closing the streams fails
   */
  public synchronized void close2() throws IOException {
    try {
      if (getState() == STATE_AVAILABLE) { //send last presence info
        XmlElement presence = new XmlElement("presence");
        presence.setConnection(this);
        presence.setAttribute("type", "unavailable");
        try {
          deliverToSubscribers(presence);
          presence.setTo(null);
          getUser().getPresenceHandler().routeStanza(presence);
          XmppEngine.getInstance().firePresence(getUser().getUsername(), getDomain(), false);
        } catch (StreamException always_ignored) {
          //N.B. absorbed
          LeveledLogger.getInstance().log(XmppEngine.LEVEL_ERROR, always_ignored);
        }
      }
      if (getState() != STATE_DISCONNECTED) {
        setState(STATE_CLOSING);
        closeStream();
      }
      setState(STATE_DISCONNECTED);
    } finally {
      if (user != null)
        getUser().removeConnection(this);
      closeStream();
    }
  }

  /**
   Sets the state of this connection. Reaching STATE_AVAILABLE cancels
   the timeout task and fires the user's presence.
   @param newState one of the STATE_ constants.
  */
  public synchronized void setState(int newState) {
    state = newState;
    if (state == STATE_AVAILABLE) {
      timeoutTask.cancel();
      XmppEngine.getInstance().firePresence(getUser().getUsername(), getDomain(), true);
    }
  }

  /**
   * @param domain domain of this client connection
   * @see com.welrelor.freedom.net.ClientConnection#getDomain
   */
  public void setDomain(String domain) {
    this.domain = domain;
  }

  /**
   * Returns the domain of this ClientConnection.
   * @return the domain of this connection
   */
  public String getDomain() {
    return domain;
  }

  /**
   Gets the state of this Connection.
   @return this connection's internal state.
   @see #setState(int)
  */
  public int getState() {
    return state;
  }

  /**
   * Sets the resource of this connection, which lets a given user
   * be connected at several terminals at the same time.
   * @param resource Resource (never <code>null</code>).
   * @see com.welrelor.freedom.net.ClientConnection#setPriority(int)
   */
  public void setResource(String resource) {
    this.resource = resource;
  }

  /**
   * Returns the resource associated with this connection.
   * @return the resource
   */
  public String getResource() {
    return resource;
  }

  /**
   Sets the Jabber ID (JID) of this connection.
   */
  public void setJid(Jid jid) {
    this.jid = jid;
  }

  /**
   Returns the Jabber id associated with this Connection.
   @return The JID of this connection's user
   */
  public Jid getJid() {
    return jid;
  }

  /**
   * Returns an object representing the presence
   * of the user associated to this connection.
   * @return presence state of this connection
   */
  public PresenceState getPresence() {
    return presence;
  }

  /**
   * Sets the priority of this connection. Priority is
   * used when multiple connections for a user are currently
   * active simultaneously.
   * @param x an int representing this connection's priority.
   * Higher values mean more priority.
   * @see com.welrelor.freedom.net.UserSession#updateBestConnection
   * @see com.welrelor.freedom.net.ClientConnection#setResource(String)
   */
  public void setPriority(int x) {
    priority = x;
    this.getUser().updateBestConnection(this);
  }

  /**
   * Retrieve this connection's priority.
   * @see com.welrelor.freedom.net.ClientConnection#setPriority(int)
   */
  public int getPriority() {
    return priority;
  }

  /**
   * Constructor: creates the writer, sets the state to STATE_CONNECTED
   * and schedules the timeout task.
   */
  public ClientConnection()
  throws Exception {
    this.stanzaWriter = createWriter();
    setState(STATE_CONNECTED);
    this.timeoutTask = new TimeoutTask(ClientConnection.this);
    // closes the connection if it is still open after two minutes
    timer.schedule(this.timeoutTask, 2000 * 60);
  }
}
