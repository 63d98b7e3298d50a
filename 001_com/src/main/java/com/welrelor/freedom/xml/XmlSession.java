package com.welrelor.freedom.xml;

import app.common.WaitQueue;

import com.welrelor.freedom.net.ClientConnection;

import java.nio.CharBuffer;

/**
 * The parse state of one non-blocking connection: each block of text read from the channel is
 * fed to parse, and the stanzas it completes go on the queue.
 */
public class XmlSession {
  private XmlStream stream = new XmlStream();

  public void parse(CharBuffer input) throws Exception {
    stream.parse(input);
  }

  public XmlSession(ClientConnection connection, WaitQueue queue) {
    stream.setHandler(new XmppStreamParser(connection, queue));
  }
}
