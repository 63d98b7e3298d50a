/*
 * Declares one scripting variable, named by ADDRESS, that is visible only inside the tag body
 * (NESTED).
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class IPInterfaceListTei extends TagExtraInfo {
	static final String ADDRESS;
	private static final String nameBase;
	static {
		nameBase=decodeChars(charsOf(""));
		ADDRESS=decodeChars(charsOf(""));
	}
	/**
	 * The static block runs before this initializer, so ADDRESS is already set when it is used
	 * here.
	 */
	private static VariableInfo[] vinfo={
		new VariableInfo(ADDRESS,decodeChars(charsOf("")),true,VariableInfo.NESTED),
	};
	/**
	 * The same shared array is returned whatever attributes the tag has.
	 */
	public VariableInfo[] getVariableInfo(TagData data) {
		return vinfo;
	}
	// XOR-decodes an obfuscated string literal with a five-key cycle
	private static String decodeChars(char[] c) {
		for(int i=0;i<c.length;i++) {
			switch(i%5) {
			case 0 : c[i]^='-'; break;
			case 1 : c[i]^='/'; break;
			case 2 : c[i]^='4'; break;
			case 3 : c[i]^='K'; break;
			default : c[i]^='d';
			}
		}
		return new String(c).intern();
	}
	private static char[] charsOf(String origin) {
		char[] array=origin.toCharArray();
		if(array.length<2) {
			array[0]^='d';
		}
		return array;
	}
}
