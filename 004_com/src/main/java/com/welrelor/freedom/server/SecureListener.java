/*
 * Listens for connections on a TLS or plain server socket, using settings read from a
 * TypedProperties config, and hands each accepted socket to a new daemon ClientThread. The
 * constructor does all setup: it decides whether the listener is enabled, binds the socket, and
 * creates the accept thread without starting it. start() then runs the accept loop in run() and
 * logs the port. Config keys, defaults, names and messages come from the labels array, which is
 * built when the class loads. When disabled, no socket or thread is created and getPort returns
 * -1.
 */
package com.welrelor.freedom.server;

import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TypedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

class SecureListener implements Runnable {
////////////////////////////////////////////////////////////////////////////////
//
// Instance variables
//
////////////////////////////////////////////////////////////////////////////////

  private boolean secure = true;

  private ServerSocket serverSocket;
  private int port;
  /**
   * When false, serverSocket and thread stay null and start() does nothing.
   */
  private boolean enabled;
  Thread thread;
  TypedProperties config;

////////////////////////////////////////////////////////////////////////////////
//
// Constructor
//
////////////////////////////////////////////////////////////////////////////////

  SecureListener(TypedProperties _config,boolean _secure) throws Exception {
    int debug = Connection2.debugFlag;
    config = _config;
    secure = _secure;

    // The listener is enabled only when the first flag is true (default true) and the second is
    // false (default false). For example, setting the second flag to true disables it even if the
    // first is absent.
    enabled = config.getBooleanDefault(labels[15],true);
    enabled &= !config.getBooleanDefault(labels[14],false);

    if (enabled) {
      String address = _config.getStringChecked(labels[12],false);
      // An explicit port setting wins; otherwise the default is 5223 when secure and 5222 when
      // plain.
      port = _config.getIntDefault(labels[11],(secure ? 5223 : 5222));

      ServerSocketFactory factory = createSocketFactory();
      if (address != null) {
        // A name that cannot be resolved throws UnknownHostException, which propagates out of the
        // constructor.
        InetAddress inetAddress = InetAddress.getByName(address);
        // Binds only to the given interface, with a backlog of 10. The no-address branch listens
        // on all interfaces with the factory's default backlog.
        serverSocket = factory.createServerSocket(port,10,inetAddress);

        if (debug != 0)
          serverSocket = factory.createServerSocket(port);
      }
      else {
        serverSocket = factory.createServerSocket(port);
      }

      thread = new Thread(this,labels[13]);
      // A daemon thread, so the accept loop does not keep the JVM running.
      thread.setDaemon(true);

      if (debug != 0){
        port = -1;
      }
    }
    else {
      // -1 means no socket is listening.
      port = -1;
    }
  }

////////////////////////////////////////////////////////////////////////////////
//
// API
//
////////////////////////////////////////////////////////////////////////////////

  public int getPort() {
    return port;
  }

////////////////////////////////////////////////////////////////////////////////
//
// Overriden methods
//
////////////////////////////////////////////////////////////////////////////////

  public void run() {
    // Never returns; each failure from accept or from starting a client is logged at level 0 and
    // accepting resumes.
    while (true) {
      try {
        Socket socket = serverSocket.accept();
        ClientThread client = new ClientThread(socket);
        client.setDaemon(true);
        client.start();
      }
      catch(Throwable t) {
        AbstractLogger abstractLogger = AbstractLogger.getInstance();
        abstractLogger.logException(0,t);
      }
    }
  }

  /**
   * In secure mode, builds an SSLContext from a keystore file named in the config, or from a
   * classpath resource when no file is set. Any failure on that path prints a message and falls
   * back to the default SSL factory. In plain mode, returns the default socket factory.
   */
  private ServerSocketFactory createSocketFactory() throws Exception {
    if (secure) {
      try {
        SSLContext context = null;
        String keyStoreFileName = config.getStringChecked(labels[5],false);
        String keyStorePassword;
        InputStream keyStoreStream = null;

        if (keyStoreFileName != null) {
          // A configured keystore file takes its password from the config, with a fixed default;
          // the bundled resource always uses that fixed default.
          keyStorePassword = config.getStringDefault(labels[10],labels[3]);

          File keyStoreFile = new File(keyStoreFileName);
          if (!keyStoreFile.exists()) {
            // A missing file raises an exception that the outer catch turns into the
            // default-factory fallback.
            throw new Exception(new StringBuffer().append(labels[4]).append(keyStoreFile.getAbsolutePath()).toString());
          }

          keyStoreStream = new FileInputStream(keyStoreFile);
        }
        else {
          // Resolved relative to this class's package unless the name begins with a slash.
          keyStoreStream = getClass().getResourceAsStream(labels[9]);

          if (keyStoreStream == null) {
            throw new Exception(labels[2]);
          }

          keyStorePassword = labels[3];
          if (Connection2.debugFlag != 0){
            keyStorePassword = config.getStringDefault(labels[10],labels[3]);

            File keyStoreFile = new File(keyStoreFileName);
            if (!keyStoreFile.exists()) {
              throw new Exception(new StringBuffer().append(labels[4]).append(keyStoreFile.getAbsolutePath()).toString());
            }

            keyStoreStream = new FileInputStream(keyStoreFile);
          }
        }

        char[] keyStorePasswordChars = keyStorePassword.toCharArray();

        context = SSLContext.getInstance(labels[0]);
        KeyManagerFactory keyManagerFactory =
          KeyManagerFactory.getInstance(labels[8]);
        KeyStore keyStore = KeyStore.getInstance(labels[7]);

        try {
          keyStore.load(keyStoreStream,keyStorePasswordChars);
        } finally {
          // Closed in finally, so the stream is released even when the password or format is
          // wrong.
          keyStoreStream.close();
        }
        // The same password unlocks both the keystore and its key entries.
        keyManagerFactory.init(keyStore,keyStorePasswordChars);

        // Null trust managers and a null SecureRandom make the context use the platform defaults.
        context.init(keyManagerFactory.getKeyManagers(),null,null);

        return context.getServerSocketFactory();
      }
      catch(Throwable t) {
        System.out.println(new StringBuffer().append(labels[6]).append(t.getMessage()).append(labels[1]).toString());
        return SSLServerSocketFactory.getDefault();
      }
    }

    return ServerSocketFactory.getDefault();
  }


  public void start() {
    if (enabled) {
      // Must run after a successful constructor, and only once, since Thread.start throws if
      // called again.
      thread.start();

      String message = new StringBuffer().append(labels[16]).append(port).toString();

      if (secure) {
        message = new StringBuffer().append(message).append((labels[17])).toString();
      }

      AbstractLogger abstractLogger = AbstractLogger.getInstance();
      // Logged at level 15; in secure mode an extra suffix is added to the port message.
      abstractLogger.logMessage(15,message);
    }
  }

  public void stop() {
  }

////////////////////////////////////////////////////////////////////////////////
//
// Static
//
////////////////////////////////////////////////////////////////////////////////
  private static String[] labels;

  static {
    // Fixed table of 18 strings, read by index throughout the class.
    labels = new String[18];
    labels[0] = unmask(toMaskedChars(""));
    labels[1] = unmask(toMaskedChars(""));
    labels[2] = unmask(toMaskedChars(""));
    labels[3] = unmask(toMaskedChars(""));
    labels[4] = unmask(toMaskedChars(""));
    labels[5] = unmask(toMaskedChars(""));
    labels[6] = unmask(toMaskedChars(""));
    labels[7] = unmask(toMaskedChars(""));
    labels[8] = unmask(toMaskedChars(""));
    labels[9] = unmask(toMaskedChars(""));
    labels[10] = unmask(toMaskedChars(""));
    labels[11] = unmask(toMaskedChars(""));
    labels[12] = unmask(toMaskedChars(""));
    labels[13] = unmask(toMaskedChars(""));
    labels[14] = unmask(toMaskedChars(""));
    labels[15] = unmask(toMaskedChars(""));
    labels[16] = unmask(toMaskedChars(""));
    labels[17] = unmask(toMaskedChars(""));
  }

  /**
   * XORs each char with a key that cycles through five values by index mod 5, then interns the
   * result.
   */
  private static String unmask(char[] chars) {
    for(int i = 0, length = chars.length; i < length; i++) {
      int xor;
      switch(i % 5) {
        case 0 : {
          xor = 1;
          break;
        }
        case 1 : {
          xor = 19;
          break;
        }
        case 2 : {
          xor = 62;
          break;
        }
        case 3 : {
          xor = 27;
          break;
        }
        default : {
          xor = 124;
        }
      }
      chars[i] = (char)(chars[i] ^ xor);
    }

    return (new String(chars)).intern();
  }

  private static char[] toMaskedChars(String string) {
    char[] tmp = string.toCharArray();
    if (tmp.length < 2) {
      tmp[0] = (char)(tmp[0] ^ 124);
    }

    return tmp;
  }
}
