/*
 * Prepares URLs for a user-group administration page. setPageContext creates one SessionUrlBuilder
 * aimed at the group servlet and publishes two page-level URLs that differ only in one parameter's
 * value. setSourceBean then reuses that builder: it adds the group's name, publishes three
 * per-group URLs and sets an empty-name flag. setSourceBean depends on reqparams, so it must be
 * called after setPageContext.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.UserGroupDatum;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.freedom.web.UserGroupServlet;

import javax.servlet.jsp.PageContext;

public class UserGroupBean
extends DynamicBean
{

/**
 * Shared mutable builder: each setParameter overwrites that key's value, so every build() captures
 * the state at that moment.
 */
protected SessionUrlBuilder reqparams;

public void setPageContext(PageContext context)
	throws Exception
{
	super.setPageContext(context);
	reqparams = new SessionUrlBuilder(pageContext);
	reqparams.setPageNames(UserGroupServlet.pageNames);
	reqparams.setServletName(UserGroupServlet.servletName);
	// The same key is set twice with different values; each build must happen before the next
	// setParameter, or both entries would get the second URL.
	reqparams.setParameter(strings[3], strings[4]);
	put(strings[1], reqparams.build());
	reqparams.setParameter(strings[3], strings[2]);
	put(strings[0], reqparams.build());
}

public void setSourceBean(UserGroupDatum usergroupdatum)
	throws Exception
{
	// The name stays set on the builder for all three URLs below; a later call replaces it.
	reqparams.setParameter(strings[7], usergroupdatum.getName());
	reqparams.setParameter(strings[3], strings[11]);
	put(strings[5], reqparams.build());
	reqparams.setParameter(strings[3], strings[8]);
	put(strings[10], reqparams.build());
	reqparams.setParameter(strings[3], strings[6]);
	put(strings[12], reqparams.build());
	// Whitespace-only names count as empty, since "  " trims to length 0; a null name fails at
	// trim() with NullPointerException.
	put(strings[9], usergroupdatum.getName().trim().length() == 0);
}

private static String[] strings = {
	decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))
};
private static char[] toChars(String s)
{
	char ac[] = s.toCharArray();
	if(ac.length < 2)
		ac[0] ^= '\023';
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
			ac[j] = (char)(_tmp ^ 0x41);
			break;

		case 1: // '\001'
			char _tmp1 = ac[j];
			ac[j] = (char)(_tmp1 ^ 0x2a);
			break;

		case 2: // '\002'
			char _tmp2 = ac[j];
			ac[j] = (char)(_tmp2 ^ 0x23);
			break;

		case 3: // '\003'
			char _tmp3 = ac[j];
			ac[j] = (char)(_tmp3 ^ 0x4f);
			break;

		default:
			char _tmp4 = ac[j];
			ac[j] = (char)(_tmp4 ^ 0x13);
			break;
		}
	}

	return (new String(ac)).intern();
}

}
