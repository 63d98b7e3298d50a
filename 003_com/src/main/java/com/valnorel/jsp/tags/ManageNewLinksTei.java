/*
 * Declares four scripting variables to the JSP container, each NESTED so it exists only inside the
 * tag's body, and each marked as new so the generated page code declares it. The variable names
 * and class names are built once at class load through toXorChars and decodeString.
 * getVariableInfo ignores the TagData and returns the same static array for every use of the tag.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ManageNewLinksTei extends TagExtraInfo implements TeiClasses {
	private static final String nameBase = decodeString(toXorChars(""));
	final static String VI_LINK_NEW = decodeString(toXorChars(""));
	final static String VI_LINK_NEW_LINK = decodeString(toXorChars(""));
	final static String VI_LINK_WIZARD1 = decodeString(toXorChars(""));
	final static String VI_LINK_WIZARD2 = decodeString(toXorChars(""));
	
	/**
	 * Each entry pairs one of the name constants above with its class name; the container fills
	 * each variable from the page attribute of the same name.
	 */
	private final static VariableInfo[] vinfo = {
		new VariableInfo(
			VI_LINK_NEW,
			decodeString(toXorChars("")),
			true, VariableInfo.NESTED
		),
		new VariableInfo(
			VI_LINK_NEW_LINK,
			decodeString(toXorChars("")),
			true, VariableInfo.NESTED
		),
		new VariableInfo(
			VI_LINK_WIZARD1,
			decodeString(toXorChars("")),
			true, VariableInfo.NESTED
		),
		new VariableInfo(
			VI_LINK_WIZARD2,
			decodeString(toXorChars("")),
			true, VariableInfo.NESTED
		),
	};
	
	@Override
	public VariableInfo[] getVariableInfo(final TagData data) {
		return vinfo;
	}
	
	
	
	/**
	 * Returns the input's chars; a one-char input also has that char XORed with the same value
	 * decodeString applies at index 4.
	 */
	private static char[] toXorChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length < 2) chars[0] ^= 123;
		return chars;
	}
	/**
	 * XORs each char in place with one of five values picked by index modulo 5, so the pattern
	 * repeats every five chars, then interns the result so equal names share one String.
	 */
	private static String decodeString(char[] chars) {
		for (int i = 0, l = chars.length; i < l; i++) {
			switch (i % 5) {
				case 0: chars[i] ^= 96; break;
				case 1: chars[i] ^= 60; break;
				case 2: chars[i] ^= 9; break;
				case 3: chars[i] ^= 37; break;
				default: chars[i] ^= 123; break;
			}
		}
		return new String(chars).intern();
	}
}
