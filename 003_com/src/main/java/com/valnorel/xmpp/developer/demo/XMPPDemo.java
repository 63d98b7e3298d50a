/*
 * Console demo that creates and starts an XMPPServerManager backed by XMPPPluginExample, prints a
 * banner, then broadcasts each line read from standard input as a system message until input ends.
 */
package com.valnorel.xmpp.developer.demo;

import com.valnorel.xmpp.developer.XMPPServerManager;
import com.valnorel.xmpp.developer.XMPPServerManagerFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * A simple console program that runs the xmpp server with the example plugin
 * and broadcasts each line read from standard input as a system message.
 */
public class XMPPDemo {

  public static void main(String[] args) {
    // Snapshot of the plugin's shared updateCount taken before anything else runs. If it is
    // nonzero, the loop below stops after the first broadcast.
    int count = XMPPPluginExample.updateCount;
    XMPPPluginExample plugin = new XMPPPluginExample();
    // Empty properties, so the implementation's init receives no options.
    Properties options = new Properties();

    try {
      XMPPServerManager mgr = XMPPServerManagerFactory.createXMPPServerManager(
        plugin, options);
      // Must come before any broadcast, since start brings up the server that delivers the
      // messages.
      mgr.start();

      System.out.println(strings[2]);

      BufferedReader reader = new BufferedReader(new InputStreamReader(
        System.in));
      String line;

      // readLine returns null at end of input, for example on Ctrl-D, which ends the loop and
      // main.
      while ((line = reader.readLine()) != null) {
        // Arguments map as fromName strings[3], type strings[1], subject the typed line, and body
        // strings[0].
        mgr.sendBroadcastSystemMessage(strings[3], strings[1], line, strings[0]);
        if (count != 0) break;
      }

    } catch (Exception e) {
      // Any failure, including one from creating or starting the server, is printed and main then
      // returns.
      e.printStackTrace();
    }
  }

  private static char[] stringToChars(String str) {
    char[] chars = str.toCharArray();
    if (chars.length < 2)
      chars[0] = (char) (chars[0] ^ 0x1c);
    return chars;
  }

  private static String xorDecode(char[] str) {
    // XOR each character with a key repeating every five positions
    for (int i = 0, length = str.length; i < length; i++) {
      // The key for position i is entry i mod 5 of 0x3e, 0x52, 0x0f, 0x28, 0x1c.
      switch (i % 5) {
        case 0:
          str[i] = (char) (str[i] ^ 0x3e);
          break;
        case 1:
          str[i] = (char) (str[i] ^ 0x52);
          break;
        case 2:
          str[i] = (char) (str[i] ^ 0x0f);
          break;
        case 3:
          str[i] = (char) (str[i] ^ 0x28);
          break;
        default:
          str[i] = (char) (str[i] ^ 0x1c);
      }
    }
      return new String(str).intern();
  }

  private static String[] strings = {
    xorDecode(stringToChars("")),
    xorDecode(stringToChars("")),
    xorDecode(stringToChars("")),
    xorDecode(stringToChars(""))
  };
}
