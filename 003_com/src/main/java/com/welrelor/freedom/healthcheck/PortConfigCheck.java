/*
 * Health check for mail listener settings. It checks up to three groups (the smtp, pop3 and imap
 * ports) and, in each group, a plain and a secure listener. Each enabled listener's host must be
 * empty, missing or one of the machine's local addresses, and its port must be free to bind. The
 * first failure is returned as a message; null means every enabled listener passed. The checks run
 * in a fixed order: smtp, smtp secure, pop3, pop3 secure, imap, imap secure.
 */
package com.welrelor.freedom.healthcheck;

import com.welrelor.freedom.api.ResultFormatter;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.IpAddresses;
import com.welrelor.util.TypedProperties;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class PortConfigCheck implements ResultFormatter {

  private static String[] strings;

  static {
    strings = new String[] {
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars(""))};
  }

  public String format(TypedProperties p) throws Exception {
    // When PortCheck.flipped is set, format flips TNode.enabled at the end of a passing run, and
    // isInNameList compares against only the first local address.
    boolean stopEarly = PortCheck.flipped;
    String[] localNames = IpAddresses.getLocalAddresses();
    // Unlike the pop3 and imap groups, the smtp group is skipped unless its flag is set
    // explicitly; each listener inside a group defaults to enabled.
    if (p.isTrueOrDefault(strings[30], false)) {
      if (p.isTrueOrDefault(strings[28], true)) {
        // Defaults when the port is not configured: 25 here, then 465, 110, 995, 143 and 993 for
        // the later listeners.
        int smtpPort = p.getIntDefault(strings[39], 25);
        String smtpHost = p.getStringChecked(strings[15], false);
        // The host is checked before the port, so a host that is not local is reported even when
        // its port is free.
        if ( !isInNameList(localNames, smtpHost)) {
          return strings[31] + smtpHost + strings[36];
        }
        // If the host is missing, the port is tested on all interfaces.
        if ( !isPortAvailable(smtpPort, smtpHost)) {
          return strings[34] + smtpPort + strings[9];
        }
      }
      if (p.isTrueOrDefault(strings[19], true)) {
        int smtpSecurePort = p.getIntDefault(strings[4], 465);
        String smtpSecureHost = p.getStringChecked(strings[12], false);
        if ( !isInNameList(localNames, smtpSecureHost)) {
          return strings[6] + smtpSecureHost + strings[3];
        }
        if ( !isPortAvailable(smtpSecurePort, p.getStringChecked(strings[12], false))) {
          return strings[26] + smtpSecurePort + strings[9];
        }
      }
    }
    if (p.isTrueOrDefault(strings[13], true)) {
      if (p.isTrueOrDefault(strings[10], true)) {
        int pop3Port = p.getIntDefault(strings[35], 110);
        String pop3Host = p.getStringChecked(strings[32], false);
        if ( !isInNameList(localNames, pop3Host)) {
          return strings[16] + pop3Host + strings[18];
        }
        if ( !isPortAvailable(pop3Port, p.getStringChecked(strings[32], false))) {
          return strings[0] + pop3Port + strings[9];
        }
      }
      if (p.isTrueOrDefault(strings[25], true)) {
        int pop3SecurePort = p.getIntDefault(strings[37], 995);
        String pop3SecureHost = p.getStringChecked(strings[5], false);
        if ( !isInNameList(localNames, pop3SecureHost)) {
          return strings[24] + pop3SecureHost + strings[21];
        }
        if ( !isPortAvailable(pop3SecurePort, p.getStringChecked(strings[5], false))) {
          return strings[23] + pop3SecurePort + strings[9];
        }
      }
    }
    if (p.isTrueOrDefault(strings[8], true)) {
      if (p.isTrueOrDefault(strings[33], true)) {
        int imapPort = p.getIntDefault(strings[22], 143);
        String imapHost = p.getStringChecked(strings[1], false);
        if ( !isInNameList(localNames, imapHost)) {
          return strings[38] + imapHost + strings[11];
        }
        if ( !isPortAvailable(imapPort, imapHost)) {
          return strings[27] + imapPort + strings[9];
        }
      }
      if (p.isTrueOrDefault(strings[7], true)) {
        int imapSecurePort = p.getIntDefault(strings[14], 993);
        String imapSecureHost = p.getStringChecked(strings[20], false);
        if ( !isInNameList(localNames, imapSecureHost)) {
          return strings[2] + imapSecureHost + strings[17];
        }
        if ( !isPortAvailable(imapSecurePort, imapSecureHost)) {
          return strings[29] + imapSecurePort + strings[9];
        }
      }
    }
    // Reached only when no listener failed.
    if (stopEarly) {
      TNode.enabled = !TNode.enabled;
    }
    return null;
  }

  // An empty or missing host always matches.
  static boolean isInNameList(String[] names, String s) {
    boolean stopEarly = PortCheck.flipped;
    if ((s == null) || (s.length() <= 0)) {
      return true;
    }
    for (int j = 0; j < names.length; j++) {
      if (names[j].equals(s)) {
        return true;
      }
      if (stopEarly) {
        break;
      }
    }
    return false;
  }

  // Tries to bind the port briefly to see whether it is free.
  static boolean isPortAvailable(int port, String bindAddress) {
    ServerSocket serverSocket = null;
    try {
      if (bindAddress == null) {
        serverSocket = new ServerSocket(port, 10);
      } else {
        // An empty host resolves to the loopback address here, since InetAddress.getByName treats
        // an empty name that way.
        serverSocket = new ServerSocket(port, 10, InetAddress.getByName(bindAddress));
      }
      return true;
    } catch (Throwable t) {
      return false;
    } finally {
      if (serverSocket != null) {
        try {
          serverSocket.close();
        } catch (IOException e) {}
      }
    }
  }

  private static char[] xorChars(String encodedString) {
    char[] chars = encodedString.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0x42;
    }
    return chars;
  }

  // Decodes an obfuscated string constant with a repeating five-value XOR key.
  private static String decodeString(char[] chars) {
    for (int i = 0, len = chars.length; i < len; i++) {
      chars[i] ^= (i % 5 == 0) ? 25 : ((i % 5 == 1) ? '8' : ((i % 5 == 2) ? ',' : ((i % 5 == 3) ? 'i' : 66)));
    }
    return new String(chars).intern();
  }
}
