package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ContactSearchTei extends TagExtraInfo implements TeiClasses
{
	private static final String nameBase = decode(prepare(""));

	static final String LINK_NEW_SEARCH = decode(prepare(""));
	static final String LINK_EXECUTE_SEARCH = decode(prepare(""));

	static VariableInfo[] vinfo =
	{
		new VariableInfo(LINK_NEW_SEARCH, decode(prepare("")), true, VariableInfo.NESTED),
		new VariableInfo(LINK_EXECUTE_SEARCH, decode(prepare("")), true, VariableInfo.NESTED)
	};

	public VariableInfo[] getVariableInfo(TagData data)
	{
		return vinfo;
	}

	private static char[] prepare(String src)
	{
		char[] arr = src.toCharArray();
		if (arr.length < 2) arr[0] ^= '\u000E';
		return arr;
	}

	// Reverses the XOR masking of the string literals.
	private static String decode(char[] arr)
	{
		for (int i = 0, max = arr.length; i < max; i++)
		{
			arr[i] ^= (i % 5 == 0) ? ',' : (i % 5 == 1) ? 'A' : (i % 5 == 2) ? 'J' : (i % 5 == 3) ? '[' : '\u000E';
		}		
		return new String(arr).intern();
	}	
}
