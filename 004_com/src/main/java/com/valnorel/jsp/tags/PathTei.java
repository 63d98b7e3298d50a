/*
 * Declares to the JSP translator the five NESTED scripting variables named by the constants below,
 * each with declare=true. All strings are built at class load through toXorChars and xorToString.
 * getVariableInfo ignores its TagData and returns the same shared array every time.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class PathTei extends TagExtraInfo implements TeiClasses
{
	private static final String nameBase = xorToString(toXorChars(""));
	/**
	 * Package-visible, so other classes in this package can use the same variable names.
	 */
	static final String LINK_VIEW = xorToString(toXorChars(""));
	static final String NAME = xorToString(toXorChars(""));
	static final String HASLINK = xorToString(toXorChars(""));
	static final String ISFIRST = xorToString(toXorChars(""));
	static final String ISLAST = xorToString(toXorChars(""));

	/**
	 * The array lists ISLAST before ISFIRST, unlike the field order above. The translator receives
	 * the array's order.
	 */
	private static VariableInfo[] vinfo = new VariableInfo[]
	{
		new VariableInfo(LINK_VIEW, xorToString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(NAME, xorToString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(HASLINK, xorToString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(ISLAST, xorToString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(ISFIRST, xorToString(toXorChars("")), true, VariableInfo.NESTED)
	};

	public VariableInfo[] getVariableInfo(TagData data)
	{
		// Returns the shared array, not a copy.
		return vinfo;
	}

    // decodes an obfuscated string constant, first step
    private static char[] toXorChars(String s) {
        char[] xorChars = s.toCharArray();
        if (xorChars.length < 2) xorChars[0] ^= 0x38;
        return xorChars;
    }

    // decodes an obfuscated string constant, second step
    private static String xorToString(char[] xorChars) {
        // Each char is XORed with a key chosen by i % 5. For example, index 9 uses the default
        // key.
        int len = xorChars.length;
        for (int i = 0; i < len; i++) {
            switch (i % 5) {
                case 0:
                    xorChars[i] ^= 0x71;
                    break;
                case 1:
                    xorChars[i] ^= 0x2B;
                    break;
                case 2:
                    xorChars[i] ^= 0x24;
                    break;
                case 3:
                    xorChars[i] ^= 0x4C;
                    break;
                default:
                    xorChars[i] ^= 0x38;
            }
        }
        return new String(xorChars).intern();
    }
}
