/*
 * Tells the JSP container about three nested scripting variables available inside the multi-period
 * calendar tag's body. Their names and class names are built once at class load by the XOR helpers
 * below.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * 
 *	Tag extra info for the CalendarMultiPeriodTag tag.
 *     
 */
public class CalendarMultiPeriodTei
	extends TagExtraInfo
	implements TeiClasses {

	private final static String nameBase = xorToString(toXorChars(""));
	final static String ATTRIBUTE_COLUMNS = xorToString(toXorChars(""));
	final static String ATTRIBUTE_COMPOSE = xorToString(toXorChars(""));
	final static String ATTRIBUTE_TIME = xorToString(toXorChars(""));

	/**
	 * Each entry gives the variable name, its class name, declare true and NESTED scope, so the
	 * variable exists only between the tag's start and end.
	 */
	private static VariableInfo[] vinfo = {
		new VariableInfo(
			ATTRIBUTE_COMPOSE,
			xorToString(toXorChars("")),
			true,
			VariableInfo.NESTED),
		new VariableInfo(
			ATTRIBUTE_COLUMNS,
			xorToString(toXorChars("")),
			true,
			VariableInfo.NESTED),
		new VariableInfo(
			ATTRIBUTE_TIME,
			xorToString(toXorChars("")),
			true,
			VariableInfo.NESTED)

	};

	/**
	 * The same shared array is returned whatever attributes the tag use carries.
	 */
	public VariableInfo[] getVariableInfo(TagData data) {
		return vinfo;
	}

    // first step of decoding an obfuscated string
    private static char[] toXorChars(String str) {
	char[] ach = str.toCharArray();

	if(ach.length < 2) {
	    ach[0] ^= 99;
	}
	return ach;
    }

    // XORs each character with a cycle of five keys
    private static String xorToString(char[] ach) {
	for(int i = 0, nc = ach.length; i < nc; i++) {
	    ach[i] ^= (new char[] {0x1f, 0x03, 0x72, 0x10, 0x63})[i % 5];
	}
	return (new String(ach)).intern();
    }
}
