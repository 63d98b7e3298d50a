/*
 * Wraps any Datum and stores its display name, in the session's language, under one map key, for
 * pages that only need to show a name. pageContext must be set first, because the language is read
 * from the page's session.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.util.PropertyDecorated;

public class DisplayNameBean extends DynamicBean
  implements PropertyDecorated
{
	private Datum datum;

	public Object getPropertyDecoratedObject()
	{
		return datum;
	}
	
	public void setSourceBean(Datum datum)
		throws Exception
	{
		this.datum = datum;

		// PageContext.getSession returns null on a page that does not take part in a session. That
		// null is what reaches getUserLanguage.
		put(displayNameKey, datum.getDisplayName(BaseServlet.getUserLanguage(pageContext.getSession())));
	}

	private static char[] toScrambledChars(String in)
	{
		char[] out = in.toCharArray();

		if (out.length < 2)
		{
			out[0] = (char)(out[0] ^ 0x2);
		}
		return out;
	}
	
	// XOR-decodes a key with a repeating five-value mask
	private static String decodeString(char[] in)
	{
		// Position i uses mask value i % 5, so index 2 uses 0x7D.
		for (int i=0, j=in.length; i<j; ++i)
		{
			switch(i % 5)
			{
				case 0: in[i] = (char)(in[i] ^ 0x4); break;
				case 1: in[i] = (char)(in[i] ^ 0x13); break;
				case 2: in[i] = (char)(in[i] ^ 0x7D); break;
				case 3: in[i] = (char)(in[i] ^ 0x62); break;
				default:in[i] = (char)(in[i] ^ 0x2); break;
			}
		}
		return new String(in).intern();
	}
	
	private static String displayNameKey = decodeString(toScrambledChars(""));
}
