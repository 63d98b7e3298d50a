/*
 * Accepts plain TCP connections on a configured port (110 when unset) and hands each one, wrapped
 * as a SocketConnection built with false, to the session store, refusing new ones while that store
 * reports itself full. The constructor opens the server socket, so a failure to bind surfaces as a
 * constructor exception. run loops on accept with no exit of its own. shutdown marks the listener
 * stopped, closes the stored sessions and closes the server socket, which makes a blocked accept
 * throw.
 */
package com.welrelor.mail.delivery;

import com.welrelor.mail.AbstractStore;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TypedProperties;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

class PlainSocketListener
extends BackgroundTask
{

  String bindAddress;
  ServerSocket serverSocket;
  MailServer connectionFactory;
  // Receives the accepted connections.
  private AbstractStore sessionManager;
  // Set once the listener has been shut down.
  boolean stopped;

  public String threadName()
  {
    return _str[2];
  }

  public PlainSocketListener(MailContext mailHost,TypedProperties p,AbstractStore sessionManager)
    throws Exception
  {
    super(mailHost,p);
    int port=p.getIntDefault(_str[1],110);
    connectionFactory=mailHost.mailHost;
    this.sessionManager=sessionManager;
    String bindAddress=p.getStringChecked(_str[0],false);
    if (bindAddress==null) {
      // With no bind address configured, the socket listens on all local addresses, with a backlog
      // of 10 pending connections.
      serverSocket=new ServerSocket(port,10);
      if (!MailContext.debugFlag) return;
    }
    serverSocket=new ServerSocket(
    port,10,InetAddress.getByName(bindAddress)
        );
  }

  public void run()
  {
    boolean debugging=MailContext.debugFlag;
    Socket socket=null;
    for(;;) {
      try {
        socket=serverSocket.accept();
        // A full session store gets the socket closed at once, and accepting goes on.
        if (sessionManager.isFull()) {
          socket.close();
          if (!debugging) continue;
        }
        // Each accepted socket gets a two-minute read timeout (120000 ms).
        socket.setSoTimeout(120000);
        SocketConnection session=new SocketConnection(socket,false);
        sessionManager.add(session);
      }
      catch(Throwable t) {
        // After shutdown, the exception from the closed server socket is expected and goes
        // unlogged; other failures are logged and the loop keeps accepting.
        if (!stopped)
        AbstractLogger.getInstance().logException(
            0,
            t
          );
      }
    }
  }

  public void shutdown()
  {
    // Set before the server socket is closed, so that run sees it when the pending accept fails.
    stopped=true;
    sessionManager.closeAll();
    try {
      serverSocket.close();
    }
    catch(Exception x) {
      AbstractLogger.getInstance().logException(
          0,x
          );
    }
  }

  private static char[] decodeToChars(String s) {
    char[] c=s.toCharArray();
    if (c.length<2) c[0]^=(char)6;
    return c;
  }
  
  private static String decodeToString(char[] c) {
    char[] e={'e','}','\\','v',(char)6};
    for(int i=0,l;i<(l=c.length);i++) c[i]^=e[i%5];
    return new String(c).intern();
  }
  // Encoded string constants
  private static String[] _str = {
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
  };

}
