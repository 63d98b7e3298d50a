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

 public SslSocketListener2(AbstractStore interface1, MailContext mailcontext, TypedProperties propertieswrapper) throws Exception {
    super(mailcontext, propertieswrapper);
    port = propertieswrapper.getIntDefault(strings[6], 465);
    manager = interface1;
    String s15 = propertieswrapper.getString(strings[3]);
   InputStream keyStream = new FileInputStream(s15);
   
    if (keyStream == null) {
      throw new Exception(new StringBuffer().append(strings[5]).append(s15).toString());
    }
    String s17 = propertieswrapper.getStringDefault(strings[2], strings[4]);
    ServerSocketFactory serversocketfactory = SslFactories.createServerSocketFactory(keyStream, s17);
    String s4 = propertieswrapper.getStringChecked(strings[1], false);
    if (s4 == null) {
      serverSocket = serversocketfactory.createServerSocket(port);
      if (MailContext.debugFlag)
        serverSocket = serversocketfactory.createServerSocket(port, 10, InetAddress.getByName(s4));
    } else {
      serverSocket = serversocketfactory.createServerSocket(port, 10, InetAddress.getByName(s4));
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
