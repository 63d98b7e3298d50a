package com.welrelor.freedom.embed;

import javax.mail.internet.InternetHeaders;

/**
 * The header that marks a message as sent from an address that the server
 * authorizes to relay.
 */
public class MarkerHeaderCodec
{
	private static final HeaderCodec header = new HeaderCodec("X-Authorized-IP");

	public static void writeHeader(InternetHeaders headers, String ip)
	{
		header.write(headers, ip);
	}

	public static void removeHeader(InternetHeaders headers)
	{
		header.remove(headers);
	}

	/** The authorized address that the raw headers name, or null. */
	public static String findMarker(String rawHeaders)
	{
		return header.find(rawHeaders);
	}
}
