package com.welrelor.freedom.embed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.InternetHeaders;

/**
 * One header line that the server writes into a message and looks for again:
 * adds it to a message or to header lines, removes it, and finds its value in
 * the raw header text that a mail datum keeps.
 */
class HeaderCodec
{
	private final String name;

	HeaderCodec(String name)
	{
		this.name = name;
	}

	void write(InternetHeaders headers, String value)
	{
		headers.addHeader(name, value);
	}

	void write(Part message, String value) throws MessagingException
	{
		message.addHeader(name, value);
	}

	void remove(InternetHeaders headers)
	{
		headers.removeHeader(name);
	}

	/** The value of the first such header line in the raw header text, or null. */
	String find(String rawHeaders)
	{
		if (rawHeaders == null)
			return null;
		String prefix = name.toLowerCase() + ':';
		BufferedReader reader = new BufferedReader(new StringReader(rawHeaders));
		try
		{
			for (String line = reader.readLine(); line != null; line = reader.readLine())
			{
				if (line.toLowerCase().startsWith(prefix))
					return line.substring(prefix.length()).trim();
			}
		}
		catch (IOException e)
		{
			// a string reader does not fail
		}
		return null;
	}
}
