/*
 * Gathers settings for an applet page into a ListingParams object that property lookups reach
 * through getPropertyDecoratedObject. setPageContext fills it from the current user and several
 * runtime service calls, falling back to the request's server name when the service gives no name.
 * It then publishes a chosen page value, a flag telling which one was chosen, and the time zone's
 * raw offset. getPropertyDecoratedObject returns null until setPageContext has run.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.web.ListingParams;
import com.welrelor.util.PropertyDecorator;

import java.util.TimeZone;

import javax.servlet.jsp.PageContext;

public class XmppAppletBean
extends DynamicBean
implements PropertyDecorator
{

private ListingParams info;

public XmppAppletBean()
{
}

public java.lang.Object getPropertyDecoratedObject()
{
	return info;
}

public void setPageContext(PageContext context)
	throws Exception
{
	super.setPageContext(context);
	ServerContext servercontext = RuntimeContext.getContext();
	info = new ListingParams();
	info.owner = getUser().getIdentity().getName();
	// Cast to Integer; the comparisons with -1 below unbox them, so a null result throws
	// NullPointerException there.
	info.pageCount = (Integer)servercontext.invoke(strings[2], strings[10]);
	info.pageStart = (Integer)servercontext.invoke(strings[2], strings[3]);
	info.path = strings[6];
	info.name = (String)servercontext.invoke(strings[2], strings[0]);
	if(info.name == null)
		info.name = context.getRequest().getServerName();
	info.label = getUser().getDisplayName();
	// Needs owner and the final name, so it must follow the server-name fallback above.
	info.description = (String)servercontext.invokeWithFourArguments(strings[2], strings[5], getUserKey(), info.owner, info.name, context.findAttribute(strings[4]));
	// Example with pageCount 10 and pageStart 3: a secure request publishes 3 with flag true, an
	// insecure one publishes 10 with flag false. If pageCount is -1, 3 is chosen even without a
	// secure request. If pageStart is -1, the flag is always false.
	boolean flag = context.getRequest().isSecure() || info.pageCount == -1;
	flag = flag && info.pageStart != -1;
	put(strings[7], new Integer(flag ? info.pageStart : info.pageCount));
	put(strings[9], flag);
	// Looked up across all scopes; when absent the JVM default zone is used.
	TimeZone timezone = (TimeZone)pageContext.findAttribute(strings[1]);
	if(timezone == null)
		timezone = TimeZone.getDefault();
	// Raw offset from UTC in milliseconds, ignoring daylight saving, e.g. 3600000 for a zone one
	// hour ahead.
	int i = timezone.getRawOffset();
	put(strings[8], new Integer(i));
}

private static String[] strings = {
	decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))
};
private static char[] toChars(String s)
{
	char ac[] = s.toCharArray();
	if(ac.length < 2)
		ac[0] ^= '<';
	return ac;
}

private static String decode(char ac[])
{
	int i = ac.length;
	for(int j = 0; i > j; j++)
	{
		switch(j % 5)
		{
		case 0: // '\0'
			char _tmp = ac[j];
			ac[j] = (char)(_tmp ^ 0x7d);
			break;

		case 1: // '\001'
			char _tmp1 = ac[j];
			ac[j] = (char)(_tmp1 ^ 0x41);
			break;

		case 2: // '\002'
			char _tmp2 = ac[j];
			ac[j] = (char)(_tmp2 ^ 0x57);
			break;

		case 3: // '\003'
			char _tmp3 = ac[j];
			ac[j] = (char)(_tmp3 ^ 0x7e);
			break;

		default:
			char _tmp4 = ac[j];
			ac[j] = (char)(_tmp4 ^ 0x3c);
			break;
		}
	}

	return (new String(ac)).intern();
}

}
