/*
 * An iterating body tag that repeats its body once for each calendar in a page-scoped
 * CalendarDatum array whose canCreate flag is set. doStartTag loads the array and resets the
 * position. Both it and doAfterBody call setIt, which publishes the next eligible calendar's
 * display name, id and array slot and returns whether another pass is needed. The datums and index
 * fields carry the position between passes.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.util.jsp.tags.BpathGetter;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class CalendarDestinationTag extends BodyTagSupport
{

	// Public Methods ////////////////////////////////////////////////////////////

	public int doStartTag()
	{
		// grab entire list
		datums = (CalendarDatum[]) pageContext.findAttribute(strings[0]);
		// Reset on every start, because the same tag instance can be reused for later occurrences;
		// the attribute must hold an array, since setIt reads its length at once.
		index = 0;

		// determine starting one
		return setIt();
	}

	public int doAfterBody() throws JspTagException
	{
		BodyContent bc = getBodyContent();
		try
		{
			// Writes this pass's buffered body to the enclosing writer; a write failure becomes a
			// JspTagException with a fixed prefix.
			bc.writeOut(getPreviousOut());
		}
		catch (Exception e)
		{
			throw new JspTagException(strings[4] + e.getMessage());
		}

		// Emptied so the next pass does not write this pass's output a second time.
		bc.clearBody();

		BpathGetter.clearCache(pageContext);
		return setIt();
	}

	// Members ///////////////////////////////////////////////////////////////////

	CalendarDatum[] datums;
	int index;

	// Private Methods ///////////////////////////////////////////////////////////

	private int setIt()
	{
		// Example: canCreate flags false, true, false, true give two passes, with index attributes
		// 1 and 3, because the stored value is the array slot, not a count of passes.
		if (index >= datums.length)
			return SKIP_BODY;

		// skip calendars that cannot be created in
		while (!datums[index].canCreate)
		{
			++index;
			if (index >= datums.length)
				return SKIP_BODY;
		}
		pageContext.setAttribute(strings[3], datums[index].getDisplayName(BaseServlet.getLocale(pageContext
				.getSession())));
		pageContext.setAttribute(strings[2], new Long(datums[index].getId()));
		pageContext.setAttribute(strings[1], new Integer(index));

		// Advanced after publishing, so the next call starts past this calendar.
		++index;
		return EVAL_BODY_TAG;
	}

	private static String[] strings = { decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")) };

	private static char[] decodeChars(String s)
	{
		char[] a = s.toCharArray();
		if (a.length < 2)
			a[0] ^= 29;
		return a;
	}

	private static String decodeString(char[] a)
	{
		for (int max = a.length, x = 0; max > x; x++)
		{
			char ch = a[x];
			int i;
			switch (x % 5)
			{
				case 0:
					i = 107;
					break;
				case 1:
					i = 23;
					break;
				case 2:
					i = 2;
					break;
				case 3:
					i = 27;
					break;
				default:
					i = 29;
			}
			a[x] = (char) (ch ^ i);
		}
		return (new String(a)).intern();
	}
}
