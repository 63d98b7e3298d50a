/*
 * Declares one NESTED variable, VALUE, whose type is the class name in className.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class CustomSettingTei extends TagExtraInfo implements TeiClasses
{
	private static final String nameBase = decode(prepare(""));
	
	static final String VALUE = decode(prepare(""));
	/**
	 * Instance fields are initialized after all static fields, so className is already set when
	 * this array is built.
	 */
	private VariableInfo[] vinfo =
	{
		new VariableInfo(VALUE, className, true, VariableInfo.NESTED),
	};
	
	private static String className = decode(prepare(""));
	
	public VariableInfo[] getVariableInfo(TagData data)
	{
		return vinfo;
	}
	
	private static char[] prepare(String src)
	{
		char[] arr = src.toCharArray();
		if (arr.length < 2) arr[0] ^= 'Y';
		return arr;
	}

	// Reverses the XOR masking of the string literals.
	private static String decode(char[] arr)
	{
		for (int i = 0, max = arr.length; i < max; i++)
		{
			arr[i] ^= (i % 5 == 0) ? 'F' : (i % 5 == 1) ? '_' : (i % 5 == 2) ? 'l' : (i % 5 == 3) ? 'e' : 'Y';
		}		
		return new String(arr).intern();
	}	
}
