/*
 * Declares to the JSP translator the five NESTED scripting variables named by the constants below.
 * It also holds three public type constants. Every string is built at class load through
 * toXorChars and xorToString, and getVariableInfo returns the same array whatever TagData it gets.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class OutAttachmentTei extends TagExtraInfo implements TeiClasses
{
	/**
	 * Public, so code outside this package can refer to these values.
	 */
	public static final String TYPE_LOCAL_FILE = xorToString(toXorChars(""));
	public static final String TYPE_VALNOREL_FILE = xorToString(toXorChars(""));
	public static final String TYPE_CONTACT = xorToString(toXorChars(""));

	private static final String nameBase = xorToString(toXorChars(""));
	static final String NAME = xorToString(toXorChars(""));
	static final String TYPE = xorToString(toXorChars(""));
	static final String SIZE = xorToString(toXorChars(""));
	static final String ICON = xorToString(toXorChars(""));
	static final String LINK_DELETE = xorToString(toXorChars(""));

    /**
     * The trailing comma after the last element is legal in a Java array initializer, so the array
     * still has exactly five entries.
     */
    private static VariableInfo[] vinfo = new VariableInfo[]
	{
		new VariableInfo(NAME, xorToString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(TYPE, xorToString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(SIZE, xorToString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(ICON, xorToString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(LINK_DELETE, xorToString(toXorChars("")), true, VariableInfo.NESTED),
	};

	public VariableInfo[] getVariableInfo(TagData data)
	{
		// Returns the shared array, not a copy.
		return vinfo;
	}

    // decodes an obfuscated string constant, first step
    private static char[] toXorChars(String s) {
        char[] xorChars = s.toCharArray();
        if (xorChars.length < 2) xorChars[0] ^= 0x1E;
        return xorChars;
    }

    // decodes an obfuscated string constant, second step
    private static String xorToString(char[] xorChars) {
        // Chars are XORed with keys that cycle by i % 5. For example, index 5 gets the case-0 key
        // again.
        int len = xorChars.length;
        for (int i = 0; i < len; i++) {
            switch (i % 5) {
                case 0:
                    xorChars[i] ^= 0x79;
                    break;
                case 1:
                    xorChars[i] ^= 0x15;
                    break;
                case 2:
                    xorChars[i] ^= 0x76;
                    break;
                case 3:
                    xorChars[i] ^= 0x3A;
                    break;
                default:
                    xorChars[i] ^= 0x1E;
            }
        }
        return new String(xorChars).intern();
    }
}
