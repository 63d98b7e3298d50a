/*
 * Accepts TLS connections on a configured port (995 when unset) through a server socket factory
 * built from a key store file named in the configuration, plus a second configured string that has
 * a built-in default. Each accepted socket is handed to the session store as a SocketConnection
 * built with true, and new ones are refused while the store reports itself full. The constructor
 * binds the socket, so configuration or key store failures surface as constructor exceptions. run
 * accepts until the process ends, and shutdown sets stopped, closes the stored sessions and then
 * closes the server socket.
 */
package com.welrelor.mail.delivery;

import com.welrelor.mail.AbstractStore;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.SslFactories;
import com.welrelor.util.TypedProperties;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ServerSocketFactory;

class SslSocketListener 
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
    return _str[6];
  }

  public SslSocketListener(MailContext mailHost,TypedProperties p,AbstractStore sessionManager)
  throws Exception
  {
    super(mailHost,p);
    int port=p.getIntDefault(_str[4],995);
    connectionFactory=mailHost.mailHost;
    this.sessionManager=sessionManager;
    // Resources for creating secure ServerSockets.
    String keyStoreName=p.getString(_str[2]);
    // The key store stream is held open while the factory is built and is closed at the end of the
    // constructor, once the server socket exists.
    InputStream storeStream =new FileInputStream(keyStoreName);
    if (storeStream==null)
      throw new Exception(_str[0]+keyStoreName);
    ServerSocketFactory factory=SslFactories.createServerSocketFactory(
        storeStream,
        p.getStringDefault(_str[5],_str[3])
    );
    // Optional local address to bind to.
    String bindAddress=p.getStringChecked(_str[1],false);
    if (bindAddress==null) {
      // Without a bind address, the socket listens on all local addresses with the factory's
      // default backlog, whereas the bound case asks for a backlog of 10.
      serverSocket=factory.createServerSocket(port);
      if (MailContext.debugFlag)
        serverSocket=factory.createServerSocket(
        port,10,InetAddress.getByName(bindAddress)
        );
    }
    else {
      serverSocket=factory.createServerSocket(
      port,10,InetAddress.getByName(bindAddress)
          );
    }
    storeStream.close();
  }

  public void run()
  {
    boolean debugging=MailContext.debugFlag;
    Socket socket=null;
    for(;;) {
      try {
        socket=serverSocket.accept();
        if (sessionManager.isFull()) {
          // Refuse the connection while the session manager is full.
          socket.close();
          // Ordinarily skips straight to the next accept; with MailContext.debugFlag set it does
          // not skip.
          if (!debugging) continue;
        }
        // Each accepted socket gets a two-minute read timeout (120000 ms) before it is queued.
        socket.setSoTimeout(120000);
        // Passes true where the plain-port listener passes false.
        SocketConnection session=new SocketConnection(socket,true);
        sessionManager.add(session);
      }
      catch(Throwable t) {
        // Once stopped is set, the failure from the closed server socket is not logged; any other
        // error is logged and accepting continues.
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
    // Set first so that run sees it when closing the server socket makes accept throw.
    stopped=true;
    // Sessions already handed to the store are closed before the listening socket itself.
    sessionManager.closeAll();
    try {
      serverSocket.close();
    }
    catch(Exception x) {
      AbstractLogger.getInstance().logException(
          0,
          x
        );
    }
  }

  private static char[] decodeToChars(String s) {
    char[] c=s.toCharArray();
    if (c.length<2) c[0]^=(char)100;
    return c;
  }
  
  private static String decodeToString(char[] c) {
    // Each character is XORed with the entry of this five-entry table at its index modulo 5, and
    // the resulting string is interned.
    char[] e={'d','G','m','K',(char)100};
    for(int i=0,l;i<(l=c.length);i++) c[i]^=e[i%5];
    return new String(c).intern();
  }
  // Encoded string constants
  private static String[] _str = {
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
    decodeToString(decodeToChars("")),
  };

}
