/*
 * Fills the public lists field once per page setup from the runtime context's query method. The
 * query receives two fixed strings, a page attribute found by name, and two Integer arguments of
 * 1.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.files.RuntimeContext;

import java.util.Collection;

import javax.servlet.jsp.PageContext;

public class MailingListsAllowedBean extends DynamicBean
{
    public Collection lists;

	public void setPageContext(PageContext context)
		throws Exception
	{
		// The cast fails with ClassCastException if query returns something that is not a
		// Collection. findAttribute searches the page, request, session and application scopes,
		// and passes null when the name is found in none of them.
		lists = (Collection) RuntimeContext.getContext().query(
			strings[2],
			strings[1], 
			context.findAttribute(strings[0]), 
			new Integer(1),
			new Integer(1));
	}
	
	private static String[] strings = {
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
	};
	
	private static char[] toChars(String s)
	{
		char cs[] = s.toCharArray();
		if(cs.length < 2)
			cs[0] ^= 0xf;
		return cs;
	}
	
	/**
	 * Uses the same position-mod-5 XOR as the other beans here, with this class's own keys.
	 */
	private static String decode(char[] chars)
	{
		for(int count = chars.length, i = 0; i < count; i++)
			switch(i % 5)
			{
			case 0: // '\0'
				chars[i] ^= 0x5d; // ']'
				break;
	
			case 1: // '\001'
				chars[i] ^= 0x10;
				break;
	
			case 2: // '\002'
				chars[i] ^= 0x4d; // 'M'
				break;
	
			case 3: // '\003'
				chars[i] ^= 0x68; // 'h'
				break;

			case 4:
				chars[i] ^= 0xF;
				break;
			
			}
	
		return (new String(chars)).intern();
	}
	
}
