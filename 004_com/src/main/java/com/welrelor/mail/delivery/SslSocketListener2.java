package com.welrelor.mail.delivery;

import com.welrelor.mail.AbstractStore;
import com.welrelor.util.SslFactories;
import com.welrelor.util.TypedProperties;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;

import javax.net.ServerSocketFactory;

class SslSocketListener2 extends SocketListener {

  private static String[] strings = {
    xorDecode(xorToChars("")), xorDecode(xorToChars("")),
    xorDecode(xorToChars("")), xorDecode(xorToChars("")),
    xorDecode(xorToChars("")), xorDecode(xorToChars("")),
    xorDecode(xorToChars(""))};

  public String threadName() {
    return strings[0];
  }

 public SslSocketListener2(AbstractStore store, MailContext mailcontext, TypedProperties properties) throws Exception {
    super(mailcontext, properties);
    port = properties.getIntDefault(strings[6], 465);
    manager = store;
    String keyStorePath = properties.getString(strings[3]);
   InputStream keyStream = new FileInputStream(keyStorePath);
   
    if (keyStream == null) {
      throw new Exception(new StringBuffer().append(strings[5]).append(keyStorePath).toString());
    }
    String password = properties.getStringDefault(strings[2], strings[4]);
    ServerSocketFactory serversocketfactory = SslFactories.createServerSocketFactory(keyStream, password);
    String bindAddress = properties.getStringChecked(strings[1], false);
    if (bindAddress == null) {
      serverSocket = serversocketfactory.createServerSocket(port);
      if (MailContext.debugFlag)
        serverSocket = serversocketfactory.createServerSocket(port, 10, InetAddress.getByName(bindAddress));
    } else {
      serverSocket = serversocketfactory.createServerSocket(port, 10, InetAddress.getByName(bindAddress));
    }
    keyStream.close();
  }

  // XOR decoding of the string table
  private static char[] xorToChars(String str) {
    char key = '9';
    char[] cstr = str.toCharArray();
    if (cstr.length < 2) {
      cstr[0] = (char) (cstr[0] ^ key);
    }
    return cstr;
  }

  private static String xorDecode(char[] cstr) {
    for (int i = 0, len = cstr.length; i < len; i++) {
      char key = 0;
      switch (i % 5) {
        case 0:
          key = '\u0017';
          break;
        case 1:
          key = '\u0071';
          break;
        case 2:
          key = '\u0048';
          break;
        case 3:
          key = '\u000C';
          break;
        default:
          key = '\u0039';
      }
      cstr[i] = (char) (cstr[i] ^ key);
    }
    return new String(cstr).intern();
  }

}
