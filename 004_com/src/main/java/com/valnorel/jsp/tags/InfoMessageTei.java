/*
 * Tells the JSP container about two scripting variables, a text and its presence flag, each
 * declared new and visible only inside the tag body.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class InfoMessageTei extends TagExtraInfo implements TeiClasses {
	static final String VI_TEXT = unscramble(toScrambledChars(""));
	static final String VI_ISPRESENT = unscramble(toScrambledChars(""));
	private static final String nameBase = unscramble(toScrambledChars(""));
	
	/**
	 * vinfo is an instance field, so it is filled after every static field, typeNames included;
	 * made static here, it would read typeNames before that array is assigned.
	 */
	private VariableInfo[] vinfo = {
		new VariableInfo(
			VI_TEXT,
			typeNames[1],
			true,
			VariableInfo.NESTED),
		new VariableInfo(
			VI_ISPRESENT,
			typeNames[0],
			true,
			VariableInfo.NESTED),
	};
	private static String[] typeNames = new String[] {
		unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")),
	};

	/**
	* @see javax.servlet.jsp.tagext.TagExtraInfo#getVariableInfo(TagData)
	*/
	public VariableInfo[] getVariableInfo(TagData data) {
		return vinfo;
	}
	private static char[] toScrambledChars(String s) {
		char[] cbuf = s.toCharArray();
		if (cbuf.length < 2)
			cbuf[0] ^= 96;
		return cbuf;
	}
	private static String unscramble(char[] cbuf) {
		char[] key = {')', '\u001b', 'K', '3', '`',};

		for (int i = 0, l = cbuf.length; i < l; ++i)
			cbuf[i] ^= key[i % key.length];
		return new String(cbuf).intern();
	}
}
