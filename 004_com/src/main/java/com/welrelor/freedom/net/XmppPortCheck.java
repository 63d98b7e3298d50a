/*
 * Checks that two listening ports from the properties can be bound on all local addresses, and
 * returns a message naming the first that cannot, or null. A master flag and one flag per port,
 * all defaulting to true, decide which checks run. The default ports are 5222 and 5223.
 */
package com.welrelor.freedom.net;

import com.welrelor.freedom.cache.NameDescriber;
import com.welrelor.util.TypedProperties;

import java.io.IOException;
import java.net.ServerSocket;

public class XmppPortCheck implements NameDescriber {
  /**
   * Read at the start of ExpiryCheck.describe and HostPortCheck.containsHost.
   */
  public static int flag;
  private static String[] encodedStrings = { xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")) };

  @Override
  public String describe(TypedProperties props) throws Exception {
    if (props.getBooleanDefault(encodedStrings[3], true)) {

      if (props.getBooleanDefault(encodedStrings[7], true)) {
        int xmppPort = props.getIntDefault(encodedStrings[0], 5222);
        // The 5222 check runs first, so if both ports fail, only this one is reported.
        if (!canBind(xmppPort))
          return encodedStrings[2] + xmppPort + encodedStrings[6];
      }

      if (props.getBooleanDefault(encodedStrings[5], true)) {
        int xmppsPort = props.getIntDefault(encodedStrings[1], 5223);
        if (!canBind(xmppsPort))
          return encodedStrings[4] + xmppsPort + encodedStrings[6];
      }

    }
    return null;
  }

  static boolean canBind(int port) {
    ServerSocket socket = null;
    try {
      // No address is given, so the bind covers every local address. Any Throwable, such as a port
      // in use or a port outside 0 to 65535, gives false. finally closes the socket, so the probe
      // leaves the port free.
      socket = new ServerSocket(port);
      return true;
    } catch (Throwable e) {
      return false;
    } finally {
      if (socket != null) {
        try {
          socket.close();
        } catch (IOException e) {
        }
      }
    }
  }

  private static char[] toXorChars(String in) {
    char[] chars = in.toCharArray();
    if (chars.length < 2)
      chars[0] ^= 'n';
    return chars;
  }

  // Undoes the repeating five-character XOR key on a string constant
  private static String xorDecode(char[] chars) {
    for (int j = 0, len = chars.length; j < len; ++j) {
      chars[j] ^= (j % 5 == 0 ? '5' : (j % 5 == 1 ? 's' : (j % 5 == 2 ? 'V'
          : (j % 5 == 3 ? ']' : 'n'))));
    }
    return new String(chars).intern();
  }
}
