/*
 * Declares the scripting variables that the period tag exposes to its body: seven names, each
 * declared new and NESTED so they exist only between the tag's start and end. Their names and
 * class names are strings that xorDecode builds when the class loads.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class CalendarPeriodTei extends TagExtraInfo implements TeiClasses {
	
	private static final String nameBase = xorDecode(toXorChars(""));
	
	static final String ATTRIBUTE_TIME = xorDecode(toXorChars(""));
	static final String ATTRIBUTE_COLUMNS = xorDecode(toXorChars(""));
	static final String ATTRIBUTE_COMPOSE = xorDecode(toXorChars(""));
	
	static final String ATTRIBUTE_DAY_OF_MONTH = xorDecode(toXorChars(""));
	static final String ATTRIBUTE_DAY_OF_WEEK = xorDecode(toXorChars(""));
	static final String ATTRIBUTE_MONTH = xorDecode(toXorChars(""));
	static final String ATTRIBUTE_YEAR = xorDecode(toXorChars(""));
		
	/**
	 * Built once when the class loads and returned for every use of the tag.
	 */
	private static VariableInfo[] vinfo = new VariableInfo[] {
			new VariableInfo(ATTRIBUTE_COMPOSE, xorDecode(toXorChars("")), true, VariableInfo.NESTED),
			new VariableInfo(ATTRIBUTE_COLUMNS, xorDecode(toXorChars("")), true, VariableInfo.NESTED),
			new VariableInfo(ATTRIBUTE_TIME, xorDecode(toXorChars("")), true, VariableInfo.NESTED),
			new VariableInfo(ATTRIBUTE_DAY_OF_MONTH, xorDecode(toXorChars("")), true, VariableInfo.NESTED),
			new VariableInfo(ATTRIBUTE_MONTH, xorDecode(toXorChars("")), true, VariableInfo.NESTED),
			new VariableInfo(ATTRIBUTE_YEAR, xorDecode(toXorChars("")), true, VariableInfo.NESTED),
			new VariableInfo(ATTRIBUTE_DAY_OF_WEEK, xorDecode(toXorChars("")), true, VariableInfo.NESTED),
		};

    /**
     * Ignores the tag's attributes, so every use declares the same seven variables.
     */
    public VariableInfo[] getVariableInfo(TagData data) {
        return vinfo;
    }
    
	private static char [] toXorChars(String s)
	{
		// Returns the string's characters; a one-character string also has its character XORed
		// with 5.
		char [] ret = s.toCharArray();
		
		if (ret.length < 2)
		{
			ret[0] = (char) (ret[0] ^ 5);
		}		

		return ret; 
	}
	
	
	private static String xorDecode(char [] s)
	{
		// XORs each character with one of five constants chosen by its index mod 5 and returns the
		// interned result.
		for (int i = 0; i < s.length; i++)
		{
			switch (i % 5)
			{
				case 0 : s[i] = (char) (s[i] ^ 21); break;
				case 1 : s[i] = (char) (s[i] ^ 42); break;
				case 2 : s[i] = (char) (s[i] ^ 85); break;
				case 3 : s[i] = (char) (s[i] ^ 84); break;
				default: s[i] = (char) (s[i] ^ 5);
			}
		}
		return new String(s).intern();
	}    
}
