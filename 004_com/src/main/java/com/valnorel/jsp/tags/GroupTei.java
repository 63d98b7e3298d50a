/*
 * Declares the scripting variables available inside the group tag's body: four nested variables
 * whose names come from static constants and whose class names come from a private table.
 * getVariableInfo hands the container the same array each time and ignores the tag data. The two
 * private helpers build every string constant here.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class GroupTei extends TagExtraInfo implements TeiClasses {

	private static final String nameBase = decodeString(toXorChars(""));

	static final String LINK_VIEW = decodeString(toXorChars(""));
	static final String NUM_NEW = decodeString(toXorChars(""));
	static final String TYPE = decodeString(toXorChars(""));
	static final String ALLOW_PUBLIC = decodeString(toXorChars(""));

	/**
	 * Every entry is NESTED, so the variable exists only inside the tag body, and declared true,
	 * so the page declares it fresh. TYPE and LINK_VIEW use the same class-name entry.
	 */
	private VariableInfo[] vinfo = new VariableInfo[] {
			new VariableInfo(NUM_NEW,
					decodedStrings[0], true,
					VariableInfo.NESTED),
			new VariableInfo(TYPE,
					decodedStrings[2], true,
					VariableInfo.NESTED),
			new VariableInfo(LINK_VIEW,
					decodedStrings[2], true,
					VariableInfo.NESTED),
			new VariableInfo(ALLOW_PUBLIC,
					decodedStrings[1], true,
					VariableInfo.NESTED) };

	/**
	 * Returns the array built for this instance; it does not depend on TagData.
	 */
	public VariableInfo[] getVariableInfo(TagData d) {
		return vinfo;
	}

	/**
	 * A literal shorter than two characters has its first char XORed with 127 before decodeString
	 * runs.
	 */
	private static char[] toXorChars(String s) {
		char[] c = s.toCharArray();
		if (c.length < 2)
			c[0] ^= 127;
		return c;
	}

	/**
	 * XORs each char in place with a position-based key, cycling 103, 104, 109, 90 and 127 by
	 * index modulo 5; for example, index 3 takes 90. The result is interned.
	 */
	private static String decodeString(char[] c) {
		char[] d = c;
		int s = d.length;
		int i = 0;
		for (; i < s;) {
			char cc = c[i];
			char dd;
			switch (i % 5) {
			case 0:
				dd = (char) 103;
				break;

			case 1:
				dd = (char) 104;
				break;

			case 2:
				dd = (char) 109;
				break;

			case 3:
				dd = (char) 90;
				break;

			default:
				dd = (char) 127;
				break;
			}
			c[i] = (char) (cc ^ dd);
			i++;
		}
		return new String(c).intern();
	}

	/**
	 * Static class-name table read by vinfo; it is fully initialised before any instance creates
	 * its vinfo.
	 */
	private static String[] decodedStrings = { decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")) };

}
