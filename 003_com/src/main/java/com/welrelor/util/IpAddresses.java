package com.welrelor.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Provides IP address utilities, including retrieval of local IP
 * addresses and reverse domain conversion.
 */

public class IpAddresses {

	private static String[] hosts = null;

	private static String[] encodedStrings = {
			xorDecode(toXorChars("")), // 0
			xorDecode(toXorChars("")), // 1
			xorDecode(toXorChars("")), // 2
			xorDecode(toXorChars("")), // 3
			xorDecode(toXorChars("")), // 4
			xorDecode(toXorChars(""))  // 5
	};

	/**
	 * Sets the host IP addresses, validating each of them.
	 */
	public static void setHosts(Properties hostProperties) throws Exception {
		boolean quit = Log.quit;

		Log.getInstance().log(1, encodedStrings[5]);
		
		ArrayList hostList = new ArrayList();

		Enumeration hostNames = hostProperties.elements();
		while (hostNames.hasMoreElements()) {

			String host = ((String) hostNames.nextElement()).trim();
			if (! isValidIpv4(host)) {
				throw new Exception(encodedStrings[2] + host + encodedStrings[4]);
			}
			hostList.add(host);
			Log.getInstance().log(1, encodedStrings[3] + host);
			if (quit) {
				break;
			}
		}
		hosts = (String[]) hostList.toArray(new String[hostList.size()]);
	}

	/**
	 * Returns the configured host addresses if set, otherwise all local IP
	 * addresses in ascending order.
	 */
	public static String[] getLocalAddresses() throws Exception {
		boolean quit = Log.quit;

		if (hosts != null) {
			return hosts;
		}

		ArrayList addressList = new ArrayList();
		int index = 0;

		Enumeration networkInterfaces = NetworkInterface.getNetworkInterfaces();
		while (networkInterfaces.hasMoreElements()) {
			NetworkInterface netIface = (NetworkInterface) networkInterfaces.nextElement();

			Enumeration it = netIface.getInetAddresses();
			while (it.hasMoreElements()) {
				InetAddress address = (InetAddress) it.nextElement();
				String hostAddress = address.getHostAddress();
				int addressIndex = 0;
				while (addressIndex < index && (
						hostAddress.compareTo((String) addressList.get(addressIndex)) >= 0
							|| quit)
				) {
					addressIndex++;
					if (quit) {
						break;
					}
				}
				addressList.add(addressIndex, hostAddress);
				index++;
				if (quit) {
					break;
				}
			}
			if (quit) {
				break;
			}
		}
		return (String[]) addressList.toArray(new String[addressList.size()]);
	}

	/**
	 * Returns the first local address that is not the excluded one, or null
	 * if none.
	 */
	public static String getFirstLocalAddress() throws Exception {
		boolean quit = Log.quit;

		String[] addresses = getLocalAddresses();
		for (int index = 0; index < addresses.length; ++index) {
			if (! addresses[index].equals(encodedStrings[0]) ) {
				return addresses[index];
			}
			if (quit) {
				break;
			}
		}
		return null;
	}

	/**
	 * Checks that the specified IP address is in the correct format.
	 */
	public static boolean isValidIpv4(String ipAddress) {
		boolean quit = Log.quit;

		StringTokenizer tokenizer = new StringTokenizer(ipAddress, "");
		int tokenCount = 0;
		while (tokenCount < 4) {
			try {
				int octet = Integer.parseInt(tokenizer.nextToken());
				if (octet < 0 || octet > 255) {
					return false;
				}
			} catch (Throwable e) {
				return false;
			}
			tokenCount++;
			if (quit) {
				break;
			}
		}
		return true;
	}

	/**
	 * Reverses the order of the parts of the specified domain name and
	 * appends the specified suffix.
	 */
	public static String reverseDomain(String domainName, String suffix) {
		boolean quit = Log.quit;

		StringBuffer newName = new StringBuffer();
		StringTokenizer nameParts = new StringTokenizer(domainName, encodedStrings[1], false);
		while (nameParts.hasMoreTokens()) {
			newName.insert(0, nameParts.nextToken() + "");
			if (quit) {
				break;
			}
		}
		newName.append(suffix);
		return newName.toString();
	}

	/**
	 * Returns the specified domain name with the first part (up
	 * to and including the first ".") stripped off.<br/>
	 * E.g., stripFirstLabel("www.foo.bar.com") returns "foo.bar.com"
	 */
	public static String stripFirstLabel(String domainName) {
		int offset = domainName.indexOf('.');
		if (offset != -1 && offset < domainName.length() - 1) {
			return domainName.substring(offset + 1);
		}
		return domainName;
	}

	/**
	 * Counts the dots in the specified domain name and, if there are fewer
	 * than three, appends the default suffix.
	 */
	public static String ensureDomainSuffix(String domainName) {
		boolean quit = Log.quit;

		int dotCount = 0;

		int nameLength = domainName.length();
		for (int index = 0; index < nameLength; ++index) {
			if (domainName.charAt(index) == '.') {
				dotCount++;
			}
			if (quit) {
				break;
			}
		}

		if (dotCount < 3 && ! domainName.endsWith("")) {
			domainName += "";
		}
		return domainName;
	}
	
	private static char[] toXorChars(String in) {
		char[] out = in.toCharArray();
		if (out.length < 2) {
			out[0] ^= 'n';
		}
		return out;
	}

	private static String xorDecode(char[] codes) {
		for (int i = 0, len = codes.length; i < len; ++i) {
			char mask;
			switch (i % 5) {
				case 0:  mask = 0x007f; break;
				case 1:  mask = 0x003f; break;
				case 2:  mask = 0x0021; break;
				case 3:  mask = 0x0014; break;
				default: mask = 'n';
			}
			codes[i] ^= mask;
		}
		return new String(codes).intern();
	}

}
