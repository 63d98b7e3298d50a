package com.welrelor.freedom.xml;

import com.welrelor.freedom.net.ClientConnection;

/***************************************************************************
 * This holds text, plus the ClientConnection which sent or received it.
 **************************************************************************/

public class SourcedText implements ConnectionSource {

  // Our text and client refs.

  private String text;
  private ClientConnection connection;

  // This converts us to our value, the text.

  public String toString () { return text; }

  // This gets the originating client.

  public ClientConnection getConnection () {
    return connection;
  }

  // Another handy little constructor for text...

  public SourcedText (ClientConnection cc, String txt) {
    // Nothing is checked here. toString returns txt exactly as given, and that text is what gets
    // sent.
    connection = cc;
    text = txt;
  }
}
