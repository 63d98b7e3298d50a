package com.welrelor.freedom.net;

import com.valnorel.b.XMPPRosterItem;
import com.welrelor.freedom.xml.XmlElement;
import com.welrelor.util.EmptyIterator;
import com.welrelor.util.WrappedRuntimeException;

import java.util.Iterator;

/**
 Handles presence and roster for one user session.
 */
public class PresenceHandler {
  /**
   * Sends onto <i>connection</i> the presence of every other available
   * user connected to the connection's domain.
   * @param connection connection to send presence stanzas onto
   * @exception StreamException if sending fails
   */
  public void broadcastPresence(ClientConnection connection)
  throws StreamException {
    // Show everyone else their best presence
    Iterator me = XmppEngine.getInstance().userRegistry.getUsers(connection.getDomain());
    while (me.hasNext()) {
      UserSession next = (UserSession) me.next();
      if (!next.getUsername().equals(this.username)) {
        PresenceState presenceState = next.getDefaultConnection().getPresence();
        if (presenceState.isAvailable()) {
          XmlElement presence = new XmlElement("presence");
          presence.setFrom(next.getDefaultConnection().getJid().toString());
          if (presenceState.getStatus() != null)
            new XmlElement("status", presenceState.getStatus()).setParent(presence);
          if (presenceState.getShow() != null)
            new XmlElement("show", presenceState.getShow()).setParent(presence);
          if (presenceState.getPriority() != null)
            new XmlElement("priority", presenceState.getPriority()).setParent(presence);
          presence.setConnection(connection);
          presence.send();
        }
      }
    }
  }

  /**
  Generates the roster of a user from the user provider, leaving out the user itself.
  @param username requester of the roster (cannot be null)
  @param domain user domain
  @return an XmlElement representing the complete roster
*/
  public XmlElement buildRoster(String username, String domain) {
    XmlElement response = new XmlElement("query");
    response.setAttribute("xmlns", "jabber:iq:roster");

    Iterator users = null;
    try {
      users = XmppEngine.getInstance().eventHandler.getRoster(username, domain);
      if(users == null)
        users = EmptyIterator.getInstance();
    } catch(Exception e) {
      throw new WrappedRuntimeException(e);
    }
    while (users.hasNext()) {
      XMPPRosterItem next = (XMPPRosterItem) users.next();
      if (!next.getUsername().equals(username)) {
        XmlElement item = new XmlElement("item");
        item.setAttribute("jid", next.getUsername() + '@' + domain);
        item.setAttribute("name", next.getFullName());
        item.setAttribute("subscription", "both");
        new XmlElement("group", next.getGroup()).setParent(item);
        item.setParent(response);
      }
    }

    return response;
  }

  /**
   * Routes a stanza to a user by its JID. Or broadcasts it to the domain. Or ignores it.
   * @param stanza presence stanza
   * @exception StreamException if the recipient is invalid
   */
  void routeStanza(XmlElement stanza)
  throws StreamException {
    stanza.setFrom(stanza.getConnection().getJid().toString());
    String to = stanza.getTo();
    if (to == null)
      ;
    else {
      Jid jid = new Jid(to);
      if (jid.node != null) { //presence to user's device
        UserSession user = XmppEngine.getInstance().userRegistry.findUser(jid.node, stanza.getConnection().getDomain());
        if(user != null) {
          user.sendStanza(stanza);
        }
        return;
      } else if (!jid.domain.equals(stanza.getConnection().getDomain())) //presence to transport
        return;
    }

    XmppEngine.getInstance().userRegistry.broadcastExcept(stanza.getConnection().getUser().getUsername(), stanza);
  }

  /**
   * Handle a presence stanza according to its type.
   * @param stanza presence stanza
   * @exception StreamException if the recipient is not a connected user
   */
  public void handlePresence(XmlElement stanza) throws StreamException {
    String to=stanza.getTo();
    if ( to != null) {
      Jid jid = new Jid(to);
      String btr = jid.getNode();
      String btr2 = jid.getDomain();
      if (  (btr != null )
        && (!XmppEngine.getInstance().userRegistry.hasUser(btr, btr2)) ) {
        throw new StreamException(406, "Room names must begin with # and cannot contain @" , true);
      }
    }

    String type = stanza.getType();
    if (type == null || type.equals("available"))
      // set/change UserSession status
      handleAvailable(stanza);
    else if (type.equals("unavailable"))
      handleUnavailable(stanza);
  }

  /**
   * Handle unavailable presence: updates the connection's presence
   * state and priority, then routes the stanza.
   * @param stanza presence stanza
   * @exception StreamException if the recipient is invalid
   * @see #handleAvailable
   */
  private void handleUnavailable(XmlElement stanza)
  throws StreamException {
    updatePresence(stanza, false);
  }

  /**
   * Handle available presence: updates the connection's presence
   * state and priority, then routes the stanza.
   * @param stanza presence stanza
   * @exception StreamException if the recipient is invalid
   * @see #handleUnavailable
   */
  private void handleAvailable(XmlElement stanza)
  throws StreamException {
    updatePresence(stanza, true);
  }

  /**
   * Updates the connection's presence state and priority, then routes the stanza.
   * A priority that is not a number keeps the old one.
   * @param stanza presence stanza
   * @param available whether the presence is available
   * @exception StreamException if the recipient is invalid
   */
  private void updatePresence(XmlElement stanza, boolean available)
  throws StreamException {
    ClientConnection connection = stanza.getConnection();
    PresenceState presenceState = connection.getPresence();
    presenceState.setAvailable(available);
    presenceState.setShow(stanza.getChildText("show"));
    presenceState.setStatus(stanza.getChildText("status"));
    String str = stanza.getChildText("priority");
    if (str != null) {
      try {
        connection.setPriority(Integer.parseInt(str));
      } catch (NumberFormatException e) {
        str = presenceState.getPriority();
      }
    }
    presenceState.setPriority(str);
    routeStanza(stanza);
  }

  /**
   This username (me)
   */
  private String username;

  /**
   * Constructor.
   * @param userId username of the session owning this handler.
   */
  public PresenceHandler(String userId) {
    this.username = userId;
  }

  /**
   * Answers a roster set. The roster is made from the user provider (the users of the domain or
   * community), so a client's change is acknowledged and not kept.
   * @param stanza the iq of type set
   */
  public void applySet(XmlElement stanza) {
    stanza.setType("result");
    stanza.getChildren().clear();
    stanza.send();
  }

  /**
   Sends the roster of the requesting connection's user back to that connection.
   @param request the roster request
   @exception StreamException if sending fails
  */
  public void handleRosterRequest(XmlElement request)
  throws StreamException {
    XmlElement response;
    response = buildRoster(request.getConnection().getUser().getUsername(), request.getConnection().getDomain());
    response.setConnection(request.getConnection());
    response.send();
  }
}
