/*
 * Declares the scripting variables that a JSP container creates for the tag this TagExtraInfo is
 * registered with. The names are static constants decoded at class load by stringToChars and
 * xorDecode. getVariableInfo returns a fixed table pairing each name with a decoded class name.
 * Every entry is a newly declared NESTED variable, so it exists only between the start and end
 * tags and is filled from the attribute of the same name.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ManageFolderTei extends TagExtraInfo implements TeiClasses {

	private static final String nameBase = xorDecode(stringToChars(""));

	/**
	 * These constants are package-visible, so other classes in this package can use the same
	 * names. Each one is used once in vinfo.
	 */
	final static String VI_NAME = xorDecode(stringToChars(""));

	final static String VI_CAN_SHARE = xorDecode(stringToChars(""));

	final static String VI_IS_LINKED = xorDecode(stringToChars(""));

	final static String VI_IS_SHARED = xorDecode(stringToChars(""));

	final static String VI_IS_SUPER_SHARED = xorDecode(stringToChars(""));

	final static String VI_SHAREOWNER = xorDecode(stringToChars(""));

	final static String VI_SHARENAME = xorDecode(stringToChars(""));

	final static String VI_LINK_GROUP = xorDecode(stringToChars(""));

	final static String VI_LINK_NEW = xorDecode(stringToChars(""));

	final static String VI_LINK_DELETE = xorDecode(stringToChars(""));

	final static String VI_LINK_UPDATE = xorDecode(stringToChars(""));

	final static String VI_LINK_ADDSHARE = xorDecode(stringToChars(""));

	final static String VI_LINK_MANAGE = xorDecode(stringToChars(""));

	final static String VI_LINK_VIEW = xorDecode(stringToChars(""));

	final static String VI_IS_NEW = xorDecode(stringToChars(""));

	final static String VI_GROUPNAME = xorDecode(stringToChars(""));

	final static String VI_IS_OWNER = xorDecode(stringToChars(""));

	final static String VI_OWNER_NAME = xorDecode(stringToChars(""));

	/**
	 * There are eighteen entries, one for each VI_ constant. The second argument gives the
	 * variable's class name, and true asks the container to declare the variable.
	 */
	private static final VariableInfo[] vinfo = new VariableInfo[] {

	new VariableInfo(VI_NAME, xorDecode(stringToChars("")), true,
			VariableInfo.NESTED),

	new VariableInfo(VI_GROUPNAME, xorDecode(stringToChars("")), true,
			VariableInfo.NESTED),

	new VariableInfo(VI_SHAREOWNER, xorDecode(stringToChars("")), true,
			VariableInfo.NESTED),

	new VariableInfo(VI_SHARENAME, xorDecode(stringToChars("")), true,
			VariableInfo.NESTED),

	new VariableInfo(VI_OWNER_NAME, xorDecode(stringToChars("")), true,
			VariableInfo.NESTED),

	new VariableInfo(VI_IS_NEW, xorDecode(stringToChars("")),
			true, VariableInfo.NESTED),

	new VariableInfo(VI_IS_LINKED, xorDecode(stringToChars("")),
			true, VariableInfo.NESTED),

	new VariableInfo(VI_IS_SHARED, xorDecode(stringToChars("")),
			true, VariableInfo.NESTED),

	new VariableInfo(VI_CAN_SHARE, xorDecode(stringToChars("")),
			true, VariableInfo.NESTED),

	new VariableInfo(VI_LINK_DELETE, xorDecode(stringToChars("")),
			true, VariableInfo.NESTED),

	new VariableInfo(VI_LINK_UPDATE, xorDecode(stringToChars("")),
			true, VariableInfo.NESTED),

	new VariableInfo(VI_LINK_ADDSHARE,
			xorDecode(stringToChars("")), true, VariableInfo.NESTED),

	new VariableInfo(VI_LINK_GROUP, xorDecode(stringToChars("")),
			true, VariableInfo.NESTED),

	new VariableInfo(VI_LINK_NEW, xorDecode(stringToChars("")),
			true, VariableInfo.NESTED),

	new VariableInfo(VI_LINK_MANAGE, xorDecode(stringToChars("")),
			true, VariableInfo.NESTED),

	new VariableInfo(VI_LINK_VIEW, xorDecode(stringToChars("")),
			true, VariableInfo.NESTED),

	new VariableInfo(VI_IS_OWNER, xorDecode(stringToChars("")),
			true, VariableInfo.NESTED),

	new VariableInfo(VI_IS_SUPER_SHARED, xorDecode(stringToChars("")),
			true, VariableInfo.NESTED)

	};

	/**
	 * The data argument is ignored, so every use of the tag gets the same shared array.
	 */
	public VariableInfo[] getVariableInfo(TagData data) {
		return vinfo;
	}
	
	/**
	 * A one-character array also has its char XORed with 117, so after xorDecode it carries 117
	 * and 38, which is XOR 83. Longer arrays come back unchanged.
	 */
	private static char[] stringToChars(String s) {
		char[] cArray = (char[]) s.toCharArray();

		if (cArray.length < 2) {
			cArray[0] = (char) (cArray[0] ^ 117);
		}
		return cArray;
	}
	
	/**
	 * Each char is XORed in place with the key for its index modulo 5. For example, index 3 gives
	 * key 49, and index 5 wraps back to key 38. The result is interned.
	 */
	private static String xorDecode(char[] encCharsArray) {
		int index = 0;
		int limit;
		for (limit = encCharsArray.length; index < limit; index++) {
			char c = encCharsArray[index];

			int key = 0;
			switch (index % 5) {
			case 0:
				key = 38;
				break;
			case 1:
				key = 1;
				break;
			case 2:
				key = 74;
				break;
			case 3:
				key = 49;
				break;
			default:
				key = 117;
				break;
			}
			c = (char) (c ^ key);
			encCharsArray[index] = c;
		}
		return new String(encCharsArray).intern();
	}
}
