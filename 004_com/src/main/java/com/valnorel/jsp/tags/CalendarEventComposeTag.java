/*
 * A tag that builds one calendar servlet URL from the calendars in a CalendarDatum array found in
 * any scope, publishes it as a page attribute and then includes its body.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;

import javax.servlet.jsp.tagext.TagSupport;

public class CalendarEventComposeTag extends TagSupport
{

	// Public Methods ////////////////////////////////////////////////////////////

	public int doStartTag()
	{
		// A fresh builder is made per call and set to the calendar servlet and its field names
		// before parameters are added.
		SessionUrlBuilder reusable = new SessionUrlBuilder(this, pageContext);
		reusable.setServletName(CalendarServlet.servletName);
		reusable.setFieldNames(CalendarServlet.fieldNames);

		CalendarDatum[] calDatum = (CalendarDatum[]) pageContext.findAttribute(strings[4]);
		// The ids of every calendar in the array are joined into one parameter value.
		reusable.put(strings[3], CalendarServlet.joinDatumIds(calDatum));
		reusable.put(strings[2], strings[1]);
		// getUrl runs after both puts, so the stored URL carries both values.
		pageContext.setAttribute(strings[0], reusable.getUrl());

		return EVAL_BODY_INCLUDE;
	}

	// Static Fields /////////////////////////////////////////////////////////////

	private static String[] strings = {
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")) };

	/**
	 * XORs the first char with 100 only when the array is shorter than two chars.
	 */
	private static char[] decodeChars(String s)
	{
		char[] a = s.toCharArray();
		if (a.length < 2)
			a[0] ^= 100;
		return a;
	}

	/**
	 * Keys by position modulo 5 are 117, 73, 4, 119 and 100; position 5 wraps to 0 and uses 117.
	 * Returns the interned string.
	 */
	private static String decodeString(char[] a)
	{
		for (int max = a.length, x = 0; max > x; x++)
		{
			char ch = a[x];
			int i;
			switch (x % 5)
			{
				case 0:
					i = 117;
					break;
				case 1:
					i = 73;
					break;
				case 2:
					i = 4;
					break;
				case 3:
					i = 119;
					break;
				default:
					i = 100;
			}
			a[x] = (char) (ch ^ i);
		}
		return (new String(a)).intern();
	}
} // CalendarEventComposeTag
