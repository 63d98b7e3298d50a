/*
 * A connection factory that returns a new FreedomDataStore for any URL that starts with its root
 * prefix.
 */
package com.welrelor.freedom.element;

import com.calmezo.io.Connection;
import com.calmezo.io.spi.ConnectionFactory;

import java.io.IOException;

public class StoreConnectionFactory implements ConnectionFactory
{
	public Connection open(String url) throws IOException
	{
		if (url.startsWith(ROOT))
			return new FreedomDataStore();
		// Any other URL is rejected with an unchecked IllegalArgumentException that includes the
		// URL, not with the declared IOException.
		throw new IllegalArgumentException(BAD_URL_MESSAGE + url);
	}
	
	private static String decode(char[] raw)
	{
		for (int i = 0, c = raw.length; i < c; i++)
			raw[i] ^= "\n\"\034r7".charAt(i % 5);
		return new String(raw).intern();
	}
	
	private static char[] toChars(String raw)
	{
		char[] data = raw.toCharArray();
		if (data.length < 2)
			data[0] ^= 55;
		return data;
	}
	
	private static final String ROOT = decode(toChars(""));
	private static final String BAD_URL_MESSAGE = decode(toChars(""));
}
