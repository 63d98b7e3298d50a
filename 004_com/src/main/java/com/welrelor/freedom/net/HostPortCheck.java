/*
 * Verifies that each enabled listener in the properties can be set up. Its configured host must be
 * one of this machine's local addresses, and its port must be bindable on that host. describe
 * walks six blocks in a fixed order, with default ports 25, 465, 110, 995, 143 and 993. It returns
 * a message naming the first host or port that fails, or null when all pass. containsHost and
 * canBind are stateless helpers, and canBind opens and closes a socket only to probe.
 */
package com.welrelor.freedom.net;

import com.welrelor.freedom.cache.NameDescriber;
import com.welrelor.util.NetworkAddresses;
import com.welrelor.util.TypedProperties;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class HostPortCheck implements NameDescriber {
  private static String[] encodedStrings = { xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),

      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars(""))};

  @Override
  public String describe(TypedProperties props) throws Exception {
    // Nothing is checked unless this flag is set. Its default is false, unlike the per-block flags
    // below, which default to true.
    if (props.getBooleanDefault(encodedStrings[24], false)) {
      // The address list is fetched once and shared by every block's host test.
      String[] hosts = NetworkAddresses.localAddresses();

      if (props.getBooleanDefault(encodedStrings[21], true)) {
        int port = props.getIntDefault(encodedStrings[34], 25);
        String smtpHost = props.getStringChecked(encodedStrings[13], false);
        // The host test runs before the bind, so a host that is not local is reported without
        // trying to bind. A null host passes here, and canBind then binds on all addresses.
        if (!containsHost(hosts, smtpHost))
          return encodedStrings[35] + smtpHost + encodedStrings[32];
        if (!canBind(port, smtpHost))
          return encodedStrings[20] + port + encodedStrings[25];
      }

      if (props.getBooleanDefault(encodedStrings[14], true)) {
        int httpPort = props.getIntDefault(encodedStrings[26], 465);
        String httpHost = props.getStringChecked(encodedStrings[33], false);
        if (!containsHost(hosts, httpHost))
          return encodedStrings[18] + httpHost + encodedStrings[28];
        if (!canBind(httpPort, props.getStringChecked(encodedStrings[33], false)))
          return encodedStrings[39] + httpPort + encodedStrings[25];
      }
      // This flag gates both the 110 and 995 blocks, and each of those blocks also has its own
      // inner flag.
      if (props.getBooleanDefault(encodedStrings[10], true)) {
        if (props.getBooleanDefault(encodedStrings[29], true)) {
          int popPort = props.getIntDefault(encodedStrings[9], 110);
          String popHost = props.getStringChecked(encodedStrings[30], false);
          if (!containsHost(hosts, popHost))
            return encodedStrings[19] + popHost + encodedStrings[2];
          if (!canBind(popPort, props.getStringChecked(encodedStrings[30], false)))
            return encodedStrings[27] + popPort + encodedStrings[25];
        }
        if (props.getBooleanDefault(encodedStrings[31], true)) {
          int spopPort = props.getIntDefault(encodedStrings[1], 995);
          String spopHost = props.getStringChecked(encodedStrings[23], false);
          if (!containsHost(hosts, spopHost))
            return encodedStrings[22] + spopHost + encodedStrings[16];
          if (!canBind(spopPort, props.getStringChecked(encodedStrings[23], false)))
            return encodedStrings[6] + spopPort + encodedStrings[25];
        }
      }

      // This flag gates both the 143 and 993 blocks, each with its own inner flag.
      if (props.getBooleanDefault(encodedStrings[0], true)) {
        if (props.getBooleanDefault(encodedStrings[11], true)) {
          int imapPort = props.getIntDefault(encodedStrings[5], 143);
          String imapHost = props.getStringChecked(encodedStrings[12], false);
          if (!containsHost(hosts, imapHost))
            return encodedStrings[17] + imapHost + encodedStrings[38];
          if (!canBind(imapPort, imapHost))
            return encodedStrings[8] + imapPort + encodedStrings[25];
        }
        if (props.getBooleanDefault(encodedStrings[37], true)) {
          int simapPort = props.getIntDefault(encodedStrings[4], 993);
          String simapHost = props.getStringChecked(encodedStrings[7], false);
          if (!containsHost(hosts, simapHost))
            return encodedStrings[15] + simapHost + encodedStrings[3];
          if (!canBind(simapPort, simapHost))
            return encodedStrings[36] + simapPort + encodedStrings[25];
        }
      }
    }
    // Reached when the master flag is off or when every enabled block passed both tests.
    return null;
  }

  // An empty or missing host counts as present
  static boolean containsHost(String[] hosts, String host) {
    int media = XmppPortCheck.flag;
    if (host == null || host.length() <= 0)
      return true;
    for (int count = 0; count < hosts.length;) {
      if (hosts[count].equals(host))
        return true;
      count++;
      if (media != 0)
        break;
    }
    return false;
  }

  /**
   * Probes by opening a listening socket with backlog 10 and closing it in finally, so the port is
   * free again after the call. A null host binds on all local addresses. Catching Throwable turns
   * a port in use, a port outside 0 to 65535 or an unresolvable host into false. Port 0 gives
   * true, since the system then picks a free port.
   */
  static boolean canBind(int port, String host) {
    ServerSocket socket = null;
    try {
      if (host == null)
        socket = new ServerSocket(port, 10);
      else
        socket = new ServerSocket(port, 10, InetAddress.getByName(host));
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
      chars[0] ^= 'e';
    return chars;
  }

  // Undoes the repeating five-character XOR key on a string constant
  private static String xorDecode(char[] chars) {
    for (int j = 0, len = chars.length; j < len; ++j) {
      chars[j] ^= (j % 5 == 0 ? 'Y' : (j % 5 == 1 ? '8' : (j % 5 == 2 ? '?'
          : (j % 5 == 3 ? '?' : 'e'))));
    }
    return new String(chars).intern();
  }
}
