/*
 * Chooses which user domains a JSP page may list and stores them as a collection under one key.
 * Two config flags decide. The first flag alone, or the second together with super-admin rights,
 * yields the full collection from one service call. Otherwise the page gets a one-element list
 * holding the domain record looked up for the current user's key and domain id.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.UserDomainDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.util.TypedProperties;

import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.jsp.PageContext;

public class UserDomainsBean
extends DynamicBean
{

public void setPageContext(PageContext context)
	throws Exception
{
	super.setPageContext(context);
	TypedProperties topProperties = RuntimeContext.getContext().getConfigStore();
	// && binds tighter than ||, so super-admin status matters only for the second flag; a match on
	// the first flag gives every user the full list.
	if(topProperties.getBooleanChecked(strings[1], false) || getUser().isSuperAdmin() && topProperties.getBooleanChecked(strings[0], false))
	{
		Collection collection = (Collection)RuntimeContext.getContext().invoke(strings[5], strings[2]);
		put(strings[4], collection);
		// When the bypass flag is set the method falls through, and the full collection stored
		// above is replaced under the same key by the single-domain list.
		if(!DynamicBean.bypass)
			return;
	}
	UserKey userkey = getUserKey();
	// The domain id is boxed as a Long to pass as the second argument; ArrayList accepts whatever
	// comes back, including null.
	UserDomainDatum userdomaindatum = (UserDomainDatum)RuntimeContext.getContext().invokeWithTwoArguments(strings[5], strings[3], userkey, new Long(userkey.domainId));
	Collection collection1 = new ArrayList(1);
	collection1.add(userdomaindatum);
	put(strings[4], collection1);
}

private static String[] strings = {
	decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))
};
private static char[] toChars(String s)
{
	char ac[] = s.toCharArray();
	if(ac.length < 2)
		ac[0] ^= '\037';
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
			ac[j] = (char)(_tmp ^ 0x72);
			break;

		case 1: // '\001'
			char _tmp1 = ac[j];
			ac[j] = (char)(_tmp1 ^ 0xb);
			break;

		case 2: // '\002'
			char _tmp2 = ac[j];
			ac[j] = (char)(_tmp2 ^ 0x3f);
			break;

		case 3: // '\003'
			char _tmp3 = ac[j];
			ac[j] = (char)(_tmp3 ^ 0x15);
			break;

		default:
			char _tmp4 = ac[j];
			ac[j] = (char)(_tmp4 ^ 0x1f);
			break;
		}
	}

	return (new String(ac)).intern();
}

}
