/*
 * Declares the scripting variables that the folder management tag exposes to its body. Names are
 * decoded at class load into package-visible VI_ constants. They are then paired with decoded type
 * names in one static VariableInfo array, which getVariableInfo returns for every use of the tag.
 * Each entry is declared as a new variable with NESTED scope, so it exists only between the tag's
 * start and end.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ManageFolderTei extends TagExtraInfo implements TeiClasses {
    private static final String nameBase = decodeXorString(toXorChars(""));
    /**
     * Package-visible: classes in this package can read these decoded names directly.
     */
    static final String VI_NAME = decodeXorString(toXorChars(""));
    static final String VI_CAN_SHARE = decodeXorString(toXorChars(""));
    static final String VI_IS_LINKED = decodeXorString(toXorChars(""));
    static final String VI_IS_SHARED = decodeXorString(toXorChars(""));
    static final String VI_IS_SUPER_SHARED = decodeXorString(toXorChars(""));
    static final String VI_SHAREOWNER = decodeXorString(toXorChars(""));
    static final String VI_OWNER_NAME = decodeXorString(toXorChars(""));
    static final String VI_SHARENAME = decodeXorString(toXorChars(""));
    static final String VI_LINK_GROUP = decodeXorString(toXorChars(""));
    static final String VI_LINK_NEW = decodeXorString(toXorChars(""));
    static final String VI_LINK_DELETE = decodeXorString(toXorChars(""));
    static final String VI_LINK_UPDATE = decodeXorString(toXorChars(""));
    static final String VI_LINK_ADDSHARE = decodeXorString(toXorChars(""));
    static final String VI_LINK_MANAGE = decodeXorString(toXorChars(""));
    static final String VI_LINK_VIEW = decodeXorString(toXorChars(""));
    static final String VI_IS_NEW = decodeXorString(toXorChars(""));
    static final String VI_GROUPNAME = decodeXorString(toXorChars(""));
    static final String VI_IS_OWNER = decodeXorString(toXorChars(""));
    /**
     * Must stay below the VI_ constants. Static fields initialise in source order, so moving this
     * array up would build each VariableInfo with a null name. It holds 18 entries, one per VI_
     * name, each with a decoded class name as its type and true for declaring a new variable.
     */
    private static final VariableInfo[] vinfo = {
        new VariableInfo(VI_NAME, decodeXorString(toXorChars("")), true, VariableInfo.NESTED)
        ,new VariableInfo(VI_GROUPNAME, decodeXorString(toXorChars("")), true, VariableInfo.NESTED)
        ,new VariableInfo(VI_SHAREOWNER, decodeXorString(toXorChars("")), true, VariableInfo.NESTED)
        ,new VariableInfo(VI_SHARENAME, decodeXorString(toXorChars("")), true, VariableInfo.NESTED)
        ,new VariableInfo(VI_OWNER_NAME, decodeXorString(toXorChars("")), true, VariableInfo.NESTED)
        ,new VariableInfo(VI_IS_NEW, decodeXorString(toXorChars("")), true, VariableInfo.NESTED)
        ,new VariableInfo(VI_IS_LINKED, decodeXorString(toXorChars("")), true, VariableInfo.NESTED)
        ,new VariableInfo(VI_IS_SHARED, decodeXorString(toXorChars("")), true, VariableInfo.NESTED)
        ,new VariableInfo(VI_CAN_SHARE, decodeXorString(toXorChars("")), true, VariableInfo.NESTED)
        ,new VariableInfo(VI_LINK_DELETE, decodeXorString(toXorChars("")), true, VariableInfo.NESTED)
        ,new VariableInfo(VI_LINK_UPDATE, decodeXorString(toXorChars("")), true, VariableInfo.NESTED)
        ,new VariableInfo(VI_LINK_ADDSHARE, decodeXorString(toXorChars("")), true, VariableInfo.NESTED)
        ,new VariableInfo(VI_LINK_GROUP, decodeXorString(toXorChars("")), true, VariableInfo.NESTED)
        ,new VariableInfo(VI_LINK_NEW, decodeXorString(toXorChars("")), true, VariableInfo.NESTED)
        ,new VariableInfo(VI_LINK_MANAGE, decodeXorString(toXorChars("")), true, VariableInfo.NESTED)
        ,new VariableInfo(VI_LINK_VIEW, decodeXorString(toXorChars("")), true, VariableInfo.NESTED)
        ,new VariableInfo(VI_IS_OWNER, decodeXorString(toXorChars("")), true, VariableInfo.NESTED)
        ,new VariableInfo(VI_IS_SUPER_SHARED, decodeXorString(toXorChars("")), true, VariableInfo.NESTED)
    };

    /**
     * Ignores the tag data and returns the shared array itself, so every page using the tag sees
     * the same 18 entries.
     */
    public VariableInfo[] getVariableInfo(TagData data) {
        return vinfo;
    }

    /**
     * Same scheme as the other tag helpers but with its own mask and key cycle, so literals in
     * this class decode only with this pair.
     */
    private static char[] toXorChars (String source) {
		char[] tempChars = source.toCharArray();
		if (tempChars.length<2) tempChars[0] ^= 'X'; // single-character strings get an extra mask
		return tempChars;
	}

    private static String decodeXorString (char[] chars) {
		String result;
		char key;
		for (int i=0,len=chars.length;i<len;i++) {
			key = (char) (i%5);
			// Keys cycle 2, 55, 8, 43, 88 by position: position 4 gives 4 % 5 = 4 and key 88, and
			// position 5 wraps back to key 2.
			chars[i] ^= key==0?2:key==1?55:key==2?8:key==3?43:88;
		}
		result = new String(chars).intern();
		return result;
	}
}
