/*
 * Tells the JSP container about two scripting variables, named by CODE and NAME. Each is newly
 * declared and visible only inside the tag body (NESTED).
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class I18NListTei extends TagExtraInfo {
	static final String CODE;
	static final String NAME;
	private static final String nameBase;
	static {
		nameBase=decodeChars(charsOf(""));
		CODE=decodeChars(charsOf(""));
		NAME=decodeChars(charsOf(""));
	}
	/**
	 * The static block above runs first because it comes earlier in the source, so CODE and NAME
	 * are already set when this array is built.
	 */
	private static VariableInfo[] vinfo={
		new VariableInfo(CODE,decodeChars(charsOf("")),true,VariableInfo.NESTED),
		new VariableInfo(NAME,decodeChars(charsOf("")),true,VariableInfo.NESTED),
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
			case 0 : c[i]^='{'; break;
			case 1 : c[i]^=23; break;
			case 2 : c[i]^=15; break;
			case 3 : c[i]^='0'; break;
			default : c[i]^='>';
			}
		}
		return new String(c).intern();
	}
	private static char[] charsOf(String origin) {
		char[] array=origin.toCharArray();
		if(array.length<2) {
			array[0]^='>';
		}
		return array;
	}
}
