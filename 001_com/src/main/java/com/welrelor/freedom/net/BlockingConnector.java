package com.welrelor.freedom.net;

import com.welrelor.util.ConfigProperties;
import com.welrelor.util.LeveledLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * Accepts plain or SSL sockets on a configured port and gives each accepted socket its own daemon
 * BlockingInputThread.
 */
class BlockingConnector implements Runnable {

  /**
   * This is only opened when the connector is enabled, and stays null otherwise.
   */
  private ServerSocket s;

  // The thread that listens for socket requests.

  Thread t;

  // Our configuration object.

  ConfigProperties config;

  // Set this to true if we are using SSL.

  private boolean ssl = true;

  // If this is false, then we aren't using this, and we can leave it off
  // by not calling "start ()".

  private boolean enabled;

  // The port we're using. Defaults to 5222, or 5223 with SSL; -1 when
  // disabled.

  private int port;

  // Nothing fancy. Does nothing.

  public void onStart () {}

  /**
   * With SSL, any failure while loading the key store falls back to the default SSL factory, so
   * startup does not stop on it.
   */
  private ServerSocketFactory createSocketFactory () throws Exception {
    if (ssl) {
      try {
        String passphrase = null;
        String storeFile = config.getRawString ("KeyStoreFile", false);
        InputStream file = null;
        
        // Without a configured key store file, the bundled key store is
        // used. A configured file must exist.
        if (storeFile == null) {
          file = getClass ().getResourceAsStream ("/resources/keystore/xmpp.keystore");
          if (file == null) {
            throw new Exception ("Keystore resource not found");
          }
          passphrase = "password";
        } else {
          passphrase = config.getString ("KeyStorePassword", "password");
          File f = new File (storeFile);
          if (f.exists ()) {
            file = new FileInputStream (f);
          } else {
            throw new Exception ("File not found: "+f.getAbsolutePath ());
          }
        }
        try {
          char []passArray = passphrase.toCharArray ();
          SSLContext ctx = SSLContext.getInstance ("TLS");
          KeyManagerFactory kmf = KeyManagerFactory.getInstance ("SunX509");
          KeyStore ks = KeyStore.getInstance ("JKS");
          // The same passphrase opens both the store and the keys inside it.
          ks.load (file, passArray);
          kmf.init (ks, passArray);
          ctx.init (kmf.getKeyManagers (), null, null);
          SSLServerSocketFactory ssf = ctx.getServerSocketFactory ();
          return ssf;
        } finally {
          file.close ();
        }
      } catch (Throwable t) {
        System.out.println ("SSL initialization threw an exception: "+t.getMessage ()+" - trying "+
          "SSLServerSocketFactory.getDefault()");
        return SSLServerSocketFactory.getDefault ();
      }
    } else {
      return ServerSocketFactory.getDefault ();
    }
  }

  // Actually start it.

  public void start () {
    // When disabled, t is null, so this must stay guarded by enabled.
    if (enabled) {
      t.start ();
      String s = "XMPP Blocking Connector listening on port "+
        String.valueOf (port);
      if (ssl)
        s += " (SSL)";
      LeveledLogger.getInstance ().log (15, s);
    }
  }

  // Listens for incoming socket requests, and starts a BlockingInputThread
  // to handle each one.

  public void run () {
    for (;;) {
      try {
        // A failed accept is logged and the loop goes on. The loop never exits, and it ends only
        // because the thread is a daemon.
        Socket sock = s.accept ();
        BlockingInputThread ih = new BlockingInputThread (sock);
        ih.setDaemon (true);
        ih.start ();
      } catch (Throwable t) {
        if (s.isClosed ())
          return;
        LeveledLogger.getInstance ().log (0, t);
      }
    }
  }

  // Closes the listening socket, which ends the accept loop.

  public void stop () {
    try {
      if (s != null)
        s.close ();
    } catch (IOException e) {
      LeveledLogger.getInstance ().log (0, e);
    }
  }

  // Access the port number. Just for neatness.

  public int getPort () { return port; }

  // Reads the configuration and, when enabled and not using NIO, opens the
  // server socket and prepares the listener thread.

  BlockingConnector (ConfigProperties c, boolean sl) throws Exception {
    config = c;
    ssl = sl;
    enabled = c.getBooleanDefault ("use", true);
    // Setting NIO to true turns this blocking connector off, even when "use" is true.
    enabled &= !c.getBooleanDefault ("NIO", false);
    if (enabled) {
      String interFace = c.getRawString ("interface", false);
      // The default port is 5223 with SSL and 5222 without.
      port = c.getInt ("port", ssl ? 5223 : 5222);
      // We now set up our actual socket, with or without SSL.
      ServerSocketFactory fact = createSocketFactory ();
      if (interFace != null) {
        InetAddress ia = InetAddress.getByName (interFace);
        // Binding to a named interface uses a backlog of 10. Without an interface, the factory's
        // default backlog applies.
        s = fact.createServerSocket (port, 10, ia);
      } else {
        s = fact.createServerSocket (port);
      }
      // The thread is created here but only started by start().
      t = new Thread (this, "XMPP Listener");
      t.setDaemon (true);
    } else {
      port = -1;
    }
  }
}
