/*
 * Publishes two links in page attributes for a contact search. The first targets ActionServlet
 * with only two fixed parameters; the second targets ContactsServlet with a folder id, the current
 * time and two more fixed parameters. One SessionUrlBuilder serves both and is cleared before each
 * link, so no parameter from the first reaches the second. Exceptions are logged and rethrown as
 * JspTagException with encodedStrings[9] prefixed to the message.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.web.ActionServlet;
import com.welrelor.freedom.web.ContactsServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class ContactSearchTag extends TagSupport
{
	private static String[] encodedStrings = new String[]
	{
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars(""))
	};

	public int doStartTag() throws JspException
	{
		try
		{
			// Create an action URL builder for the ActionServlet class
			SessionUrlBuilder urlBuilder = new SessionUrlBuilder(this, pageContext);
			urlBuilder.setServletName(ActionServlet.servletName);

			// Reset the URL builder parameter set
			urlBuilder.clear();

			// The key encodedStrings[12] is set again for the second link, with a different value.
			urlBuilder.setParam(encodedStrings[12], encodedStrings[6]);
			urlBuilder.setParam(encodedStrings[1], encodedStrings[0]);

			pageContext.setAttribute(encodedStrings[3], urlBuilder.toUrl());

			// Reset the URL builder parameter set
			urlBuilder.clear();

			// Switch the URL builder to the ContactsServlet class
			urlBuilder.setServletName(ContactsServlet.servletName);

			// Get the folder from any of the page/request/session/application contexts
			Datum datum = (Datum) pageContext.findAttribute(encodedStrings[7]);
			// Stays 0 when no attribute is found or it is not a ContactsFolderDatum; a found
			// folder's id is used unless ThemeResTag.resourceFlag is non-zero, which forces 0
			// again. For example, folder id 42 with flag 0 sends 42, and with flag 1 sends 0.
			long folderId = 0;
			if(datum != null && datum instanceof ContactsFolderDatum)
			{
				folderId = datum.getId();
				if(ThemeResTag.resourceFlag != 0) folderId = 0;
			}

			// Set the folder id parameter
			urlBuilder.setParam(encodedStrings[4], Long.toString(folderId));

			// Set the current time parameter
			urlBuilder.setParam(encodedStrings[2], Long.toString(System.currentTimeMillis()));

			// Set after the time parameter, so the second URL holds folder id, time and these two
			// values.
			urlBuilder.setParam(encodedStrings[12], encodedStrings[8]);
			urlBuilder.setParam(encodedStrings[11], encodedStrings[10]);

			pageContext.setAttribute(encodedStrings[5], urlBuilder.toUrl());

			return TagSupport.EVAL_BODY_INCLUDE;
		}
		catch(Exception e)
		{
			AbstractLogger.getInstance().logException(0, e);
			throw new JspTagException(encodedStrings[9] + e.getMessage());
		}
	}
	/**
	 * Returns the characters of s; when there are fewer than two, the first is XORed with 6 before
	 * decodeString runs.
	 */
	private static char[] toXorChars(String s)
	{
		char[] c = s.toCharArray();
		if(c.length < 2) c[0] ^= 6;
		return c;
	}
	/**
	 * XORs each character with a key by position modulo 5: 14, 53, 13, 108, or 6 in the fifth
	 * slot; for example index 3 gives key 108.
	 */
	private static String decodeString(char[] s)
	{
		for(int i = 0, n = s.length; i < n; i++)
		{
			char d = 6;
			switch(i % 5)
			{
				case 0 : d = 14; break;
				case 1 : d = 53; break;
				case 2 : d = 13; break;
				case 3 : d = 108; break;
			}
			s[i] ^= d;
		}
		return new String(s).intern();
	}
}
