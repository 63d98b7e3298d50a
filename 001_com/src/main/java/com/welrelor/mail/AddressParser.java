package com.welrelor.mail;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Reads the address lists that users type: addresses separated by commas or semicolons, each
 * "user@domain" or "Name <user@domain>".
 */
public class AddressParser {

	/**
	 * The addresses of a list; an address that cannot be read fails the whole list.
	 */
	public static InternetAddress[] parse(String addresses) throws AddressException {
		return InternetAddress.parse(addresses.replace(';', ','), false);
	}

	/**
	 * An address split at its last '@' into user and domain; without '@' the domain is empty.
	 */
	public static String[] split(String address) {
		int at = address.lastIndexOf('@');
		if (at == -1)
			return new String[] { address, "" };
		return new String[] { address.substring(0, at), address.substring(at + 1) };
	}
}
