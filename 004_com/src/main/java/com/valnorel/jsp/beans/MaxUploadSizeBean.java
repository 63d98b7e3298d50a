/*
 * Gives a page two upload limits, each with a flag for the value -1. The system limit is read from
 * the runtime locator with a default of 50, then multiplied by 1048576 unless it is -1. The
 * current user's own limit is stored as returned.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.files.RuntimeContext;

import javax.servlet.jsp.PageContext;

public class MaxUploadSizeBean extends DynamicBean
{

	public void setPageContext(PageContext context)
		throws Exception
	{
		super.setPageContext(context);
		// When the setting is absent, the default 50 is used, which becomes 52428800 after the
		// scaling below.
		long maxWelrelorUpload = RuntimeContext.getContext().getLocator().getLong(strings[0], 50L);
		put(strings[3], (maxWelrelorUpload == -1));
		// -1 is left unscaled so the stored value stays -1 and matches its flag; scaling it would
		// give -1048576.
		if(maxWelrelorUpload != -1)
		{
			maxWelrelorUpload *= 1048576;
		}
		// getUser comes from the parent class. The user limit is stored without any scaling,
		// unlike the system limit.
		long maxForUser = getUser().getMaxUploadSize();
		put(strings[4], new Long(maxForUser));
		put(strings[2], new Long(maxWelrelorUpload));
		put(strings[1], (maxForUser == -1));
	}
	
	private static String[] strings = {
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
	};
	
	private static char[] toChars(String s)
	{
		char cs[] = s.toCharArray();
		if(cs.length < 2)
			cs[0] ^= 0x21;
		return cs;
	}
	
	private static String decode(char[] chars)
	{
		for(int count = chars.length, i = 0; i < count; i++)
			switch(i % 5)
			{
			case 0: // '\0'
				chars[i] ^= 0x5f; // '_'
				break;
	
			case 1: // '\001'
				chars[i] ^= 0x45; // 'E'
				break;
	
			case 2: // '\002'
				chars[i] ^= 0x3e; // '>'
				break;
	
			case 3: // '\003'
				chars[i] ^= 6;
				break;

			case 4:
				chars[i] ^= 0x21; // '!'
				break;
			
			}
	
		return (new String(chars)).intern();
	}
	
}
