/*
 * Listener variant that binds an SSL server socket instead of a plain one. It reuses
 * MailListener's protected constructor for configuration. It then reads its own port, defaulting
 * to 465, along with a keystore path and password. From these it builds a server socket factory
 * and restricts the listening socket's cipher suites through SslUtil. Accepting, refusing and
 * enqueueing connections are inherited unchanged from run.
 */
package com.welrelor.mail.delivery;

import com.welrelor.mail.MailQueue;
import com.welrelor.util.SslUtil;
import com.welrelor.util.TypedProperties;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocket;

class SslMailListener extends MailListener {

 @Override
 public String threadName(){
   return strings[0];
 }
  /**
   * The queue is set here because the protected superclass constructor leaves it null, and run
   * would fail without it.
   */
  public SslMailListener(MailQueue server, MailServer app, TypedProperties config) throws Exception {
    super(app, config);
    port = config.getIntDefault(strings[2], 465);
    this.server = server;
    String filename = config.getString(strings[4]);
    InputStream keystore = new FileInputStream(filename);
    if (keystore == null){
      throw new Exception(strings[5]+filename);
    }
    String password = config.getStringDefault(strings[6],strings[1]);
    ServerSocketFactory serverSocketFactory = SslUtil.createServerSocketFactory(keystore, password);
    String bindAddress = config.getStringChecked(strings[3], false);

    // With no bind address, the socket listens on all interfaces with the factory's default
    // backlog; otherwise it uses a backlog of 10 on the named address.
    if (bindAddress == null) {
      serverSocket = serverSocketFactory.createServerSocket(port);
      if (MailServer.breakLoops) {
        serverSocket = serverSocketFactory.createServerSocket(port, 10, InetAddress.getByName(bindAddress));
      }
    } else {
      serverSocket = serverSocketFactory.createServerSocket(port, 10, InetAddress.getByName(bindAddress));
    }

    // Applied once to the listening socket, before run starts accepting connections.
    SslUtil.restrictCipherSuites((SSLServerSocket)serverSocket);
    // The keystore stream is closed only after the factory has been built from it.
    keystore.close();
  }

  private static char[]xorChars(String enc){
    char[]result=enc.toCharArray();
    if (result.length<2) result[0]=(char)(result[0]^0x5D);
    return result;
  }
  private static String xorString(char[]enc){
    int l=enc.length;
    for (int i=0; i<l; i++){
      int xor=0x5D;
      switch (i%5){
        case 0:xor=0x30;break;
        case 1:xor=0x3C;break;
        case 2:xor=0x46;break;
        case 3:xor=0x15;break;
        case 4:xor=0x5D;break;
      }
      enc[i]=(char)(enc[i] ^ xor);
    }
    return new String(enc).intern()    ;
  }
  private static String[]strings=new String[]{xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars(""))};
}
