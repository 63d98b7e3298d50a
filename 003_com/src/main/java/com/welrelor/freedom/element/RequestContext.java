/*
 * A mutable holder that carries a servlet request and response together with a handled flag, a
 * label and an enabled flag; it has no behaviour beyond its marker constant.
 */
package com.welrelor.freedom.element;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class RequestContext
{
	public static final String marker = decode(toChars(""));
	public HttpServletRequest request;
	public HttpServletResponse response;
	public boolean handled;
	public String label;
	public boolean enabled;
	
	private static String decode(char[] raw)
	{
		for (int i = 0, c = raw.length; i < c; i++)
			raw[i] ^= "yg\006@J".charAt(i % 5);
		return new String(raw).intern();
	}
	
	private static char[] toChars(String raw)
	{
		char[] data = raw.toCharArray();
		if (data.length < 2)
			data[0] ^= 74;
		return data;
	}
}
