package com.welrelor.freedom.net;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;

/**
 Blocking connection over a Socket, reading and writing UTF-8 text.
 */

public class SocketConnection extends BlockingConnection {
  /**
   The inbound connection
   */
  Reader reader;

  /**
   The outbound connection
   */
  Writer writer;

  /**
   The inbound/outbound connection
   */
  Socket socket;

  public Reader getReader() throws IOException {
    return reader;
  }

  public Writer getWriter() throws IOException {
    return writer;
  }

  protected void closeStream() throws IOException {
    super.closeStream();
    socket.close();
  }

  /**
   @param socket a Socket associated with a client connection (inbound or outbound, doesn't really matter)
   */
  public SocketConnection(Socket socket) throws Exception {
    this.socket = socket;
    this.writer = new BufferedWriter(new OutputStreamWriter(this.socket.getOutputStream(), "UTF-8"));
    this.reader = new InputStreamReader(this.socket.getInputStream(), "UTF-8");
  }

}
