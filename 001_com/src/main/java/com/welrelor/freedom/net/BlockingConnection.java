package com.welrelor.freedom.net;

import app.common.WaitQueue;
import com.welrelor.freedom.xml.ConnectionSource;
import com.welrelor.util.LeveledLogger;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/***************************************************************************
 * XMPP connection over a blocking socket. A daemon output thread is started
 * as soon as the connection is created.
 **************************************************************************/

public abstract class BlockingConnection extends ClientConnection {

  LeveledLogger log = LeveledLogger.getInstance ();

  // The thread used to write data to the client.

  BlockingOutputThread outputThread;

  // Just cast the ConnectionSource object to text and send it.

  public void queueConnection (ConnectionSource elem) {
    // This sends whatever toString returns. For SourcedText and RoutedText that is the stored
    // text.
    sendText (elem.toString ());
  }

  // Hands the text to the stanza writer for sending to the other end.

  public void sendText (String s) {
    stanzaWriter.put (s);
  }

  // Return the read stream.

  public abstract Reader getReader () throws IOException;

  // Returns a Writer to which data can be sent to the other end.

  public abstract Writer getWriter () throws IOException;

  // Close the writer for this connection.

  protected void closeStream () throws IOException {
    stanzaWriter.put (this);
  }

  // Create our waiting output queue.

  protected WaitQueue createWriter () {
    return new WaitQueue ();
  }

  // Start the daemon thread that writes queued data to the output stream.

  private void startOutputThread () {
    // The thread name carries this object's hash code so that each connection's output thread can
    // be told apart in thread dumps.
    BlockingOutputThread ot = new BlockingOutputThread (this, "XMPP Blocking Output - "+
      String.valueOf(hashCode ()));
    // A daemon thread, so an open connection does not keep the JVM running.
    ot.setDaemon (true);
    ot.start ();
  }

  // Creates the connection and gets the output thread running.

  public BlockingConnection () throws Exception {
    // This runs before any subclass constructor body, so the output thread can start before
    // subclass fields are assigned.
    startOutputThread ();
  }
}
