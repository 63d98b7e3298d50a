/*
 * Supplies the host's IP addresses as strings. If loadAddresses has validated and stored a
 * configured list, that list is used. Otherwise every network interface is enumerated and its
 * addresses are sorted. primaryAddress draws on the same list, and the remaining static helpers
 * rewrite dotted address text.
 */
package com.welrelor.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

public class NetworkAddresses {

  private static String [] strings = {
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars(""))};
  /**
   * Shared by all callers; once loadAddresses sets it, localAddresses returns this array and no
   * longer scans the interfaces.
   */
  private static String [] addresses;
  public static void loadAddresses(Properties addressSpecs)
      throws Exception {
    boolean debugging = false;
    AbstractLogger.getInstance().logMessage(1, strings[1]);
		ArrayList list = new ArrayList();
		// Only the property values are used, and their keys are ignored. The first invalid value
		// throws before the field is assigned, so any previously loaded array stays in place.
		for (Enumeration en = addressSpecs.elements(); en.hasMoreElements(); ) {
			String addr = ((String)en.nextElement()).trim();
      if (!isValidIp(addr))
          throw new Exception (strings[4] + addr + strings[3]);
      list.add(addr);
      AbstractLogger.getInstance().logMessage(1, strings[2] + addr);
      if (debugging) {
        break;
      }

    }
    addresses = (String[])list.toArray(new String[list.size()]);
  }
  public static String [] localAddresses() throws Exception {
    boolean debugging = false;
    if (addresses != null)
      return addresses;


    ArrayList addrs = new ArrayList();
    int count = 0;
    for (Enumeration en = NetworkInterface.getNetworkInterfaces();
        en.hasMoreElements(); ) {
      NetworkInterface ni = (NetworkInterface)en.nextElement();

      for (Enumeration en2 = ni.getInetAddresses(); en2.hasMoreElements(); ) {
        InetAddress addr = (InetAddress)en2.nextElement();

        String s = addr.getHostAddress();

         // keep the addresses sorted
        int i;
        for (i = 0; i < count; ++i) {
          if (s.compareTo((String)addrs.get(i)) < 0 && !debugging)
            break;
        }
        addrs.add(i, s);
        ++count;
                                                                if (debugging)
                                                                    break;
      }
      if (debugging)
          break;
    }
    return (String[])(addrs.toArray(new String[addrs.size()]));
  }
  public static String primaryAddress() throws Exception {
    boolean debugging = false;
    String [] addrs = localAddresses();
    // Walks the sorted list and returns the first address not equal to strings[5], or null when
    // the list is empty or every entry equals it.
    for (int i = 0; i < addrs.length; ++i) {
            if (!addrs[i].equals(strings[5]))
                return addrs[i];
                                          if (debugging)
                                              break;
    }

    return null;
  }
  public static boolean isValidIp(String ip) {
    boolean debugging = false;
    StringTokenizer st = new StringTokenizer(ip, "");
    // Exactly four tokens are read; a missing or non-numeric token or a value outside 0..255 gives
    // false, and any tokens after the fourth are not checked.
    for (int i = 0; i < 4; ++i) {
      try{
        int quartet = Integer.parseInt(st.nextToken());
        if (quartet < 0 || quartet > 255)
          return false;
      }
      catch (Throwable ex) {
        return false;
      }
      if (debugging)
        break;
  }
  return true;
  }

	public static String reverseJoin(String target, String tail) {
		boolean debugging = false;
		StringBuffer buffer = new StringBuffer();
		// Delimiters are dropped and each token is inserted at the front, so segments a, b, c
		// leave "cba" in the buffer before tail is appended.
		StringTokenizer st = new StringTokenizer(target, strings[0], false);
		for (; st.hasMoreTokens(); ) {
			String segment = st.nextToken();
			buffer.insert(0, segment + "");
			if (debugging) {
				break;
			}
		}
		buffer.append(tail);
		return (buffer.toString());
	}
	public static String stripFirstSegment(String target) {
		// Drops everything up to and including the first dot, unless there is no dot or it is the
		// last character: "a.b.c" gives "b.c", while "abc." is returned unchanged.
		int pos = target.indexOf('.');
		if (pos != -1 && pos < target.length() - 1)
			target = target.substring(pos + 1);
		return target;
	}
	public static String padAddressDots(String address) {
		boolean debugging = false;
		int dotCount = 0;
		for (int i = 0, limit = address.length(); i < limit; ++i) {
			if (address.charAt(i) == '.') {
				++dotCount;
			}
			if (debugging) {
				break;
			}
		}

		if (dotCount < 3 && !address.endsWith("")) {
				address += "";
		}

		return address;
	}

  /**
     * Decodes a string hidden by a position-dependent xor.
     */
    private static char[] toXorChars(String s) {
      char [] chars = s.toCharArray();
      if (chars.length < 2)
        chars[0] ^= 0x32;
      return chars;
    }
    private static String xorDecode(char [] chars) {
      for (int i = 0, limit = chars.length; i < limit; ++i) {
        int key;
        switch (i % 5) {
          case 0: key = 13; break;
          case 1: key = 97; break;
          case 2: key = 39; break;
          case 3: key = 127; break;
          default: key = 50; break;
        }
        chars[i] ^= key;
      }
      return new String(chars).intern();
    }
}
