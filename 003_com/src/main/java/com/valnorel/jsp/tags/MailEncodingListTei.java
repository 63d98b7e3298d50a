/*
 * Declares the two scripting variables the encoding-list tag's body sees, held in DESCRIPTION and
 * NAME. Both are declared new and limited to the body. The names and type strings are produced at
 * class load by the local prepareChars and decodeString, and getVariableInfo returns that one
 * static array for every tag use.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class MailEncodingListTei extends TagExtraInfo {
	
	private static final String nameBase = decodeString(prepareChars(""));
	final static String DESCRIPTION = decodeString(prepareChars(""));
	
	final static String NAME = decodeString(prepareChars(""));
	
	
	/**
	 * Static fields initialize in textual order, so this initializer must stay below DESCRIPTION
	 * and NAME, which it reads.
	 */
	private static VariableInfo[] vinfo = new VariableInfo[] {
		new VariableInfo( DESCRIPTION,
			decodeString(prepareChars(""))
		, true, VariableInfo.NESTED),	
		new VariableInfo(NAME ,
			decodeString(prepareChars(""))
		, true, VariableInfo.NESTED),		
	};
		
	
	public VariableInfo[] getVariableInfo(TagData td) {
		return vinfo;
	}
	
	private static char[] prepareChars(String source) {
	
		char result[] = source.toCharArray();
		
		if (result.length < 2)
		    result[0] = (char) ((int)result[0] ^ 113);
		
		return result;
	}
	
	/**
	 * Index i uses the key at i % 5; for example, i = 8 takes the case-3 value 116. The passed
	 * array is overwritten, and the result is interned.
	 */
	private static String decodeString(char[] source) {
	    char[] res = source;
		int resLen = source.length;
		for (int i = 0; i < resLen; i++) {
			// XOR with a repeating five-value key
			int key;
			switch (i % 5) {
			case 0:
				key = 93;
				break;
			case 1:
				key = 92;
				break;
			case 2:
				key = 47;
				break;
			case 3:
				key = 116;
				break;
			default:
				key = 113;
				break;
			}
			res[i] = (char) ((int) res[i] ^ key); 
		}
		return (new String(res)).intern();
	}
	
	
}
