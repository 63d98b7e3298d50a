package com.welrelor.freedom.embed;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.InternetHeaders;

/**
 * The header that names the authenticated sender of a message that the server
 * accepted or sent itself.
 */
public class ReferenceHeaderCodec
{
	private static final HeaderCodec header = new HeaderCodec("X-Authenticated-Sender");

	public static void writeHeader(InternetHeaders headers, String sender)
	{
		header.write(headers, sender);
	}

	public static void writeHeader(Part message, String sender) throws MessagingException
	{
		header.write(message, sender);
	}

	public static void removeHeader(InternetHeaders headers)
	{
		header.remove(headers);
	}

	/** The authenticated sender that the raw headers name, or null. */
	public static String findReference(String rawHeaders)
	{
		return header.find(rawHeaders);
	}
}
