/*
 * Exposes a calendar to JSP pages as bean properties. setPageContext stores a set of calendar
 * servlet URLs under keys from the labels table, and setSourceBean adds the calendar's localized
 * display name and per-calendar URLs. Both methods share one SessionUrlEncoder, so setPageContext
 * must run first, or setSourceBean fails with a NullPointerException on reqparams.
 * getPropertyDecoratedObject hands the wrapped CalendarDatum to PropertyDecorated callers and
 * returns null until setSourceBean has run.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.web.ActionServlet;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.freedom.context2.MessageCatalog;
import com.welrelor.util.PropertyDecorated;

import javax.servlet.jsp.PageContext;

public class CalendarBean extends DynamicBean implements PropertyDecorated
{
	/**
	 * Shared URL builder, created in setPageContext and reused by setSourceBean. Each buildUrl
	 * reflects every parameter added since the last clear().
	 */
	protected SessionUrlEncoder reqparams;
	private CalendarDatum calendar;

	public Object getPropertyDecoratedObject()
	{
		return calendar;
	}

	public void setPageContext( PageContext pc) throws Exception
	{
		super.setPageContext( pc);
		reqparams = new SessionUrlEncoder( pageContext);
		reqparams.setServletPath(CalendarServlet.calendarUrl);
		// Parameters build up between clear() calls, so the order of the addParam and put calls
		// below decides which parameters each stored URL carries. Moving a put changes its URL.
		reqparams.clear();

		reqparams.addParam(labels[6], labels[13]);
		put(labels[10], reqparams.buildUrl());

		reqparams.addParam(labels[17], "");

		reqparams.addParam(labels[6], labels[7]);
		put(labels[3], reqparams.buildUrl());
		reqparams.addParam(labels[6], labels[5]);
		put(labels[4], reqparams.buildUrl());
		reqparams.addParam(labels[6], labels[11]);
		put(labels[8], reqparams.buildUrl());
		reqparams.addParam(labels[6], labels[0]);
		put(labels[16], reqparams.buildUrl());
		reqparams.addParam(labels[6], labels[2]);
		put(labels[19], reqparams.buildUrl());

		reqparams.clear();
		// The current time in milliseconds is added as a parameter, so the two URLs built below
		// differ from one render to the next.
		long t = System.currentTimeMillis();
		reqparams.addParam(labels[6], labels[15] );
		reqparams.addParam(labels[12], Long.toString(t));
		reqparams.addParam(labels[14],labels[20]);
		put(labels[9], reqparams.buildUrl());
		reqparams.addParam(labels[14],labels[1]);
		put(labels[18], reqparams.buildUrl());
	}

	public void setSourceBean( CalendarDatum ed) throws Exception
	{
		this.calendar = ed;
		// The name is resolved in the locale chosen for the current user. The same string later
		// becomes part of the servlet path.
		String localeName = MessageCatalog.getUserLocaleName(getUserKey());
		String displayName = calendar.getDisplayName(localeName );
		put(labels[25], displayName);
		// Drops the parameters left over from setPageContext, so these URLs start from the
		// calendar id alone.
		reqparams.clear();
		reqparams.addParam(labels[29], Long.toString(calendar.getId()));
		reqparams.addParam(labels[6], labels[27] );
		put(labels[21], reqparams.buildUrl());
		reqparams.addParam(labels[6],labels[24]);
		put(labels[26], reqparams.buildUrl());
		reqparams.addParam(labels[6],labels[22]);
		put(labels[23], reqparams.buildUrl());

		// The path change is never undone, so any later use of reqparams in this bean builds URLs
		// under the ActionServlet base path instead of the calendar servlet. The display name
		// passes through encodeUrlPart before it becomes a path segment.
		reqparams.setServletPath(ActionServlet.basePath + '/' + ActionServlet.encodeUrlPart(displayName));
		reqparams.addParam(labels[32], labels[31]);
		reqparams.addParam(labels[6],labels[28]);
		// Unlike the other URLs in this class, this one is produced with encodeUrl rather than
		// buildUrl.
		put(labels[30], reqparams.encodeUrl());
	}

//__{
// Decoding of the obfuscated string table
private static char[] toScrambledChars(String aString)  
{
 char[] enc=aString.toCharArray();
 if (enc.length<2) { enc[0]=(char)(enc[0]^0x65); }
 return(enc);
}

private static String decodeString(char[] aString)
{
 for (int a=0, b=aString.length; a<b; a++) { aString[a]=(char)(aString[a]^(((a%5==3)?((char)'g'):a%5==2?((char)0xB):((a%5!=4)?((a%5==1)?((char)'{'):((char)' ')):((char)'e'))))); }
 return(new String(aString).intern());
}
/**
 * Built once when the class loads. The methods above index it for property keys and parameter
 * strings.
 */
private static String[]labels={decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),decodeString(toScrambledChars("")),decodeString(toScrambledChars("")),decodeString(toScrambledChars("")),decodeString(toScrambledChars("")),decodeString(toScrambledChars("")),decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")),decodeString(toScrambledChars("")),decodeString(toScrambledChars("")),decodeString(toScrambledChars("")),decodeString(toScrambledChars("")),decodeString(toScrambledChars("")),decodeString(toScrambledChars("")),decodeString(toScrambledChars("")),decodeString(toScrambledChars("")),decodeString(toScrambledChars("")),decodeString(toScrambledChars("")),decodeString(toScrambledChars("")),decodeString(toScrambledChars("")),decodeString(toScrambledChars("")),decodeString(toScrambledChars("")),decodeString(toScrambledChars("")),decodeString(toScrambledChars("")),decodeString(toScrambledChars("")),decodeString(toScrambledChars("")),decodeString(toScrambledChars("")),decodeString(toScrambledChars("")),decodeString(toScrambledChars(""))};
//__}
}
