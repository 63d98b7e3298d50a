/*
 * Restricts a JSP page to super-administrators and publishes a session-aware link to the mail
 * servlet. setPageContext first lets the parent bind the page and user. It then rejects any other
 * user with a security exception that names their login. Only after that check does it build the
 * URL and store it under a key from the strings table.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.web.MailServlet2;
import com.welrelor.freedom.web.SessionUrlBuilder;

import javax.servlet.jsp.PageContext;

public class SuperAdminBean
extends DynamicBean
{

public void setPageContext(PageContext context)
	throws Exception
{
	// Must run first, because getUser and pageContext are only usable once the parent has
	// processed the context.
	super.setPageContext(context);
	if(!getUser().isSuperAdmin())
		throw new FreedomSecurityException(strings[4], (new StringBuffer(strings[2])).append(getUser().getLoginName()).append(strings[5]).toString());
	SessionUrlBuilder sessionUrlBuilder = new SessionUrlBuilder(pageContext);
	sessionUrlBuilder.setServletName(MailServlet2.servletName);
	sessionUrlBuilder.setParameter(strings[3], strings[0]);
	put(strings[1], sessionUrlBuilder.build());
}

private static String[] strings = {
	decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))
};
/**
 * Returns the characters of s; for a one-character string the sole char is first XORed with the
 * same value the default branch of decode uses.
 */
private static char[] toChars(String s)
{
	char ac[] = s.toCharArray();
	if(ac.length < 2)
		ac[0] ^= '\\';
	return ac;
}

/**
 * Rewrites each char in place by XOR with one of five fixed values picked by index modulo 5, so
 * index 7 uses the index-2 value; the result is interned so equal entries share one instance.
 */
private static String decode(char ac[])
{
	int i = ac.length;
	for(int j = 0; i > j; j++)
	{
		switch(j % 5)
		{
		case 0: // '\0'
			char _tmp = ac[j];
			ac[j] = (char)(_tmp ^ 0x68);
			break;

		case 1: // '\001'
			char _tmp1 = ac[j];
			ac[j] = (char)(_tmp1 ^ 0x51);
			break;

		case 2: // '\002'
			char _tmp2 = ac[j];
			ac[j] = (char)(_tmp2 ^ 0x73);
			break;

		case 3: // '\003'
			char _tmp3 = ac[j];
			ac[j] = (char)(_tmp3 ^ 0x3d);
			break;

		default:
			char _tmp4 = ac[j];
			ac[j] = (char)(_tmp4 ^ 0x5c);
			break;
		}
	}

	return (new String(ac)).intern();
}

}
