/*
 * A JSP tag that, when its start tag runs, builds a set of calendar servlet URLs from the
 * session's child calendar ids and publishes them as page attributes before including its body.
 * One SessionUrlBuilder is reused throughout, and parameters are changed between getUrl calls, so
 * each stored URL carries the parameters put before its own call. It then picks the calendars
 * whose session lookup matches a given string and stores whether any matched. For that subset it
 * stores two more URLs, and it finally fills a page attribute with the calendars' CalendarDatum
 * objects unless one is already present.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.SharedCounters;

import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class CalendarAllTag extends TagSupport
{

	// Public Methods ////////////////////////////////////////////////////////////

	public int doStartTag() throws JspException
	{
		boolean b;

		try
		{
			SessionUrlBuilder reusable = new SessionUrlBuilder(this, pageContext);
			reusable.setServletName(CalendarServlet.servletName);
			reusable.reset();

			// get all calendar ids	 - be sure to do this only once
			long[] calIds = CalendarServlet.getChildCalendarIds(pageContext.getSession());
			// joinIds turns the id array into the single string used as the first parameter of the
			// URLs in this group; the same calIds array is reused below for the lookup loop and
			// the datum array.
			String s = CalendarServlet.joinIds(calIds);
			reusable.put(strings[8], s);
			reusable.put(strings[15], strings[18]);
			// Each getUrl call below follows a change to one parameter, so the sequence of puts
			// decides what each stored URL contains; moving a put changes every URL built after
			// it.
			pageContext.setAttribute(strings[12], reusable.getUrl());
			reusable.put(strings[15], strings[1]);
			reusable.put(strings[5], "");
			pageContext.setAttribute(strings[14], reusable.getUrl());
			reusable.put(strings[15], strings[10]);
			pageContext.setAttribute(strings[3], reusable.getUrl());
			reusable.setFieldNames(new String[] {strings[8]});
			reusable.put(strings[15], strings[7]);
			pageContext.setAttribute(strings[20], reusable.getUrl());
			// The same parameter is set to false and then to true, giving two URLs that differ
			// only in that flag.
			reusable.put(strings[9], Boolean.FALSE.toString());
			pageContext.setAttribute(strings[19], reusable.getUrl());
			reusable.put(strings[9], Boolean.TRUE.toString());
			pageContext.setAttribute(strings[21], reusable.getUrl());

			reusable.reset();

			// determine which of all calendars is a home.
			ArrayList list = new ArrayList();
			for (int i = 0; i < calIds.length; i++)
			{
				long l = calIds[i];
				// A calendar is kept when the lookup under a key made of a fixed prefix followed
				// by its id (for id 42, prefix plus "42") returns a string equal, ignoring case,
				// to the one passed as the third argument.
				if (BaseServlet.lookup(pageContext.getSession(), strings[11] + l,
					strings[16]).equalsIgnoreCase(strings[16]))
				{
					list.add(new Long(l));
				}
			}
			// With no child calendars, or none matching, this is false and the block below is
			// skipped, so its two attributes are not set at all.
			b = list.size() > 0;
			pageContext.setAttribute(strings[17], Boolean.valueOf(b));
			boolean hasHome = b;

			// if there is at least one
			if (hasHome)
			{
				long[] homeCalIds = new long[list.size()];
				CalendarDatum[] homeCals = new CalendarDatum[list.size()];

				// convert to array from ArrayList ( so we only have to cast once )
				int index = 0;
				// index advances together with the iterator, so homeCalIds keeps the order the ids
				// had in calIds.
				for (Iterator it = list.iterator(); it.hasNext(); index++)
				{
					homeCalIds[index] = ((Long) it.next()).longValue();
				}

				s = CalendarServlet.joinIds(homeCalIds);
				reusable.put(strings[8], s);
				reusable.put(strings[15], strings[18]);
				pageContext.setAttribute(strings[0], reusable.getUrl());
				reusable.put(strings[15], strings[7]);
				reusable.put(strings[9], Boolean.TRUE.toString());
				String link = reusable.getUrl();
				pageContext.setAttribute(strings[13], link);

			}

			// The datum array is built only when no scope already holds this attribute, so a value
			// set earlier on the page or in the request is kept.
			if (pageContext.findAttribute(strings[2]) == null)
			{
				CalendarDatum[] calData = new CalendarDatum[calIds.length];
				Datum d = (Datum) pageContext.findAttribute(strings[4]);
				// calData stays aligned with calIds: slot i holds the child of the Datum found
				// under the other attribute whose id is calIds[i].
				for (int i = 0; i < calIds.length; i++)
				{
					long l = calIds[i];
					calData[i] = (CalendarDatum) d.getChildByID(l);
				}
				pageContext.setAttribute(strings[2], calData);
			}
			return EVAL_BODY_INCLUDE;
		}
		catch (Exception e)
		{
			// Any exception in the steps above, such as a failed cast, is logged with code 0 and
			// rethrown as a JspTagException whose message is a fixed prefix followed by the
			// original message.
			SharedCounters.getInstance().logException(0, e);
			throw new JspTagException(strings[6] + e.getMessage());
		}
	}

	// Static Fields /////////////////////////////////////////////////////////////

	private static String[] strings = { decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")) };

	/**
	 * For arrays shorter than two chars, XORs the first char with 72 before decodeString runs;
	 * longer arrays are returned unchanged.
	 */
	private static char[] decodeChars(String s)
	{
		char[] a = s.toCharArray();
		if (a.length < 2)
			a[0] ^= 72;
		return a;
	}

	/**
	 * XORs each char in place with a key chosen by its position modulo 5 and returns the interned
	 * result; for example, the char at position 7 uses 7 % 5 = 2 and is XORed with 50. Applying
	 * the same transform twice restores the input.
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
					i = 65;
					break;
				case 1:
					i = 16;
					break;
				case 2:
					i = 50;
					break;
				case 3:
					i = 3;
					break;
				default:
					i = 72;
			}
			a[x] = (char) (ch ^ i);
		}
		return (new String(a)).intern();
	}
} // CalendarAllTag
