/*
 * Builds the list of available themes for a JSP page from the configuration store. After the
 * parent binds the page context, it takes one subset of the global config and walks its child
 * property groups. Each child becomes a Theme whose name and description are read from fixed keys.
 * The list is stored on the bean under one key.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.Theme;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.util.TypedProperties;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.jsp.PageContext;

public class ThemesListBean
extends DynamicBean
{

public void setPageContext(PageContext context)
	throws Exception
{
	// Captured before the loop: when true the do-while ends after one pass, so at most one theme
	// is collected; when false it runs until the enumeration is exhausted.
	boolean bypass = DynamicBean.bypass;
	super.setPageContext(context);
	ArrayList arraylist = new ArrayList();
	Enumeration enumeration = RuntimeContext.getContext().getConfigStore().subset(strings[3]).subProperties();
	do
	{
		if(!enumeration.hasMoreElements())
			break;
		// Each child group yields one Theme in enumeration order; an empty subset still stores an
		// empty list.
		TypedProperties topProperties = (TypedProperties)enumeration.nextElement();
		Theme theme = new Theme();
		theme.name = topProperties.getProperty(strings[0]);
		theme.description = topProperties.getProperty(strings[1]);
		arraylist.add(theme);
	} while(!bypass);
	put(strings[2], arraylist);
}

private static String[] strings = {
	decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))
};
private static char[] toChars(String s)
{
	char ac[] = s.toCharArray();
	if(ac.length < 2)
		ac[0] ^= '+';
	return ac;
}

/**
 * Same scheme as the other beans, with its own five XOR values, applied by index modulo 5.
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
			ac[j] = (char)(_tmp ^ 0x43);
			break;

		case 1: // '\001'
			char _tmp1 = ac[j];
			ac[j] = (char)(_tmp1 ^ 0x7d);
			break;

		case 2: // '\002'
			char _tmp2 = ac[j];
			ac[j] = (char)(_tmp2 ^ 0x72);
			break;

		case 3: // '\003'
			char _tmp3 = ac[j];
			ac[j] = (char)(_tmp3 ^ 0x6b);
			break;

		default:
			char _tmp4 = ac[j];
			ac[j] = (char)(_tmp4 ^ 0x2b);
			break;
		}
	}

	return (new String(ac)).intern();
}

}
