/*
 * Exposes one contacts folder to the body of a JSP tag. doStartTag finds a ContactsFolderDatum by
 * name in any scope and copies its id, display names and permission flags into page attributes. It
 * then reuses one SessionUrlBuilder aimed at ContactsServlet to build seven links that differ in
 * the value under one parameter. All attribute and parameter names come from encodedStrings,
 * filled once by decodeString when the class loads, and any failure is logged and rethrown as a
 * JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.ContactsServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class ContactFolderTag extends TagSupport
{
	/**
	 * Built in index order at class initialisation; doStartTag refers to entries only by index, so
	 * inserting or reordering entries shifts every lookup.
	 */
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
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars(""))
	};

	public int doStartTag() throws JspException
	{
		try
		{
			// Look up the folder from any of the page/request/session/application contexts
			ContactsFolderDatum folder = (ContactsFolderDatum) pageContext.findAttribute(encodedStrings[20]);

			// Attribute values must be objects, so the primitive id and the flags below are boxed;
			// setAttribute without a scope writes page scope.
			pageContext.setAttribute(encodedStrings[27], new Long(folder.getId()));

			// Both display-name getters below take this session key.
			String sessionKey = BaseServlet.getSessionKey(pageContext.getSession());

			pageContext.setAttribute(encodedStrings[19], folder.getDisplayName(sessionKey));
			pageContext.setAttribute(encodedStrings[4], folder.getDisplayNamePath(sessionKey));
			pageContext.setAttribute(encodedStrings[12], new Boolean(folder.canDelete()));
			pageContext.setAttribute(encodedStrings[26], new Boolean(folder.canWrite()));
			pageContext.setAttribute(encodedStrings[22], new Boolean(folder.canCreate()));
			pageContext.setAttribute(encodedStrings[24], new Boolean(folder.isBase()));

			// Create a URL builder for the ContactsServlet class
			SessionUrlBuilder urlBuilder = new SessionUrlBuilder(this, pageContext);
			urlBuilder.setServletName(ContactsServlet.servletName);

			// Read before retainOnly trims the builder's parameters to
			// ContactsServlet.searchFieldKeys; a missing value becomes an empty string, so this
			// page attribute is never null.
			String currentFilter = urlBuilder.getParam(encodedStrings[1]);
			if(currentFilter == null) currentFilter = "";

			pageContext.setAttribute(encodedStrings[18], currentFilter);

			urlBuilder.retainOnly(ContactsServlet.searchFieldKeys);

			// Set the folder id parameter
			urlBuilder.setParam(encodedStrings[17], Long.toString(folder.getId()));

			// Build one link per event value
			urlBuilder.setParam(encodedStrings[6], encodedStrings[11]);
			// The builder is reused, so each link reflects the parameters set so far plus the
			// value just put under encodedStrings[6]; taking the URL right after each setParam is
			// what keeps the seven links distinct.
			pageContext.setAttribute(encodedStrings[23], urlBuilder.toUrl());

			urlBuilder.setParam(encodedStrings[6], encodedStrings[9]);
			pageContext.setAttribute(encodedStrings[7], urlBuilder.toUrl());

			urlBuilder.setParam(encodedStrings[6], encodedStrings[2]);
			pageContext.setAttribute(encodedStrings[8], urlBuilder.toUrl());

			urlBuilder.setParam(encodedStrings[6], encodedStrings[10]);
			pageContext.setAttribute(encodedStrings[0], urlBuilder.toUrl());

			urlBuilder.setParam(encodedStrings[6], encodedStrings[13]);
			pageContext.setAttribute(encodedStrings[25], urlBuilder.toUrl());

			urlBuilder.setParam(encodedStrings[6], encodedStrings[15]);
			pageContext.setAttribute(encodedStrings[21], urlBuilder.toUrl());

			urlBuilder.setParam(encodedStrings[6], encodedStrings[14]);
			// Added only before the final link, so the six earlier URLs never carry this
			// parameter.
			urlBuilder.setParam(encodedStrings[16], "");
			pageContext.setAttribute(encodedStrings[5], urlBuilder.toUrl());

			return TagSupport.EVAL_BODY_INCLUDE;
		}
		catch(Exception e)
		{
			// With no folder attribute in any scope, folder is null and the first dereference
			// throws; that and every other exception here is logged and rethrown with
			// encodedStrings[3] prefixed to its message.
			AbstractLogger.getInstance().logException(0, e);
			throw new JspTagException(encodedStrings[3] + e.getMessage());
		}
	}
	/**
	 * Returns the characters of s; when there are fewer than two, the first is XORed with 125
	 * before decodeString applies its own pass.
	 */
	private static char[] toXorChars(String s)
	{
		char[] c = s.toCharArray();
		if(c.length < 2) c[0] ^= 125;
		return c;
	}
	/**
	 * XORs each character with a key picked by position modulo 5: 61, 56, 7, 111, or 125 for the
	 * fifth slot; for example index 7 gives 7 % 5 = 2, key 7, and index 9 gives 125.
	 */
	private static String decodeString(char[] s)
	{
		for(int i = 0, n = s.length; i < n; i++)
		{
			char d = 125;
			switch(i % 5)
			{
				case 0 : d = 61; break;
				case 1 : d = 56; break;
				case 2 : d = 7; break;
				case 3 : d = 111; break;
			}
			s[i] ^= d;
		}
		// Interning makes equal results share one String instance.
		return new String(s).intern();
	}
}
