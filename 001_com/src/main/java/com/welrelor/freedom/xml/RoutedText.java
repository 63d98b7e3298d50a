package com.welrelor.freedom.xml;

import com.welrelor.freedom.net.ClientConnection;
import com.welrelor.freedom.net.Jid;

/***************************************************************************
 * This holds an element serialized with its "to" attribute set to the
 * JID of the connection, plus that ClientConnection.
 **************************************************************************/

public class RoutedText implements ConnectionSource {

  // Our text and client refs.

  private String text;
  private ClientConnection connection;

  // This converts us to our value, that is the text and attributes.

  public String toString () { return text; }

  // This gets the originating client.

  public ClientConnection getConnection () {
    return connection;
  }

  // Another handy little constructor for text...

  public RoutedText (ClientConnection cc, XmlElement from) {
    connection = cc;
    Jid jid = cc.getJid();
    // The text is fixed at construction, so a JID set later is not reflected. With no JID, the
    // element's own "to" attribute is kept.
    text = from.toXml(jid == null ? null : jid.toString());
  }
}
