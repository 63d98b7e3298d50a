/*
 * Supplies group-name arrays to a JSP page through two service calls. setPageContext only
 * remembers the page context. getGroups passes an attribute found in that context to one service
 * method, while getAllgroups calls another method of the same service with no argument. Failures
 * are rethrown wrapped in WrappedThrowable, which must be unchecked because neither getter
 * declares exceptions.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.util.WrappedThrowable;

import javax.servlet.jsp.PageContext;

public class UserGroupsBean
{

public UserGroupsBean()
{
}

public void setPageContext(PageContext pageContext)
	throws Exception
{
	context = pageContext;
}

public String[] getGroups()
{
	try
	{
		// findAttribute searches page, request, session and application scope in turn and yields
		// null if none holds the name; that null is passed on unchanged. Calling before
		// setPageContext throws NullPointerException on context.
		return (String[])RuntimeContext.getContext().invokeWithArgument(strings[1], strings[3], context.findAttribute(strings[2]));
	}
	catch(Exception exception)
	{
		throw new WrappedThrowable(exception);
	}
}

public String[] getAllgroups()
{
	try
	{
		// Does not touch context, so it works even before setPageContext.
		return (String[])RuntimeContext.getContext().invoke(strings[1], strings[0]);
	}
	catch(Exception exception)
	{
		throw new WrappedThrowable(exception);
	}
}

private PageContext context;
private static String[] strings = {
	decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))
};
private static char[] toChars(String s)
{
	char ac[] = s.toCharArray();
	if(ac.length < 2)
		ac[0] ^= 'V';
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
			ac[j] = (char)(_tmp ^ 0x12);
			break;

		case 1: // '\001'
			char _tmp1 = ac[j];
			ac[j] = (char)(_tmp1 ^ 0x4f);
			break;

		case 2: // '\002'
			char _tmp2 = ac[j];
			ac[j] = (char)(_tmp2 ^ 0x2f);
			break;

		case 3: // '\003'
			char _tmp3 = ac[j];
			ac[j] = (char)(_tmp3 ^ 0x19);
			break;

		default:
			char _tmp4 = ac[j];
			ac[j] = (char)(_tmp4 ^ 0x56);
			break;
		}
	}

	return (new String(ac)).intern();
}

}
