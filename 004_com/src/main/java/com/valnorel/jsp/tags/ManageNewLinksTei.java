/*
 * Declares four NESTED scripting variables for the new-links tag body. Their names and types are
 * decoded at class load and returned as one shared array.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ManageNewLinksTei extends TagExtraInfo implements TeiClasses {
    static final String VI_LINK_NEW = decodeXorString(toXorChars(""));
    private static final String nameBase = decodeXorString(toXorChars(""));
    static final String VI_LINK_NEW_LINK = decodeXorString(toXorChars(""));
    static final String VI_LINK_WIZARD1 = decodeXorString(toXorChars(""));
    static final String VI_LINK_WIZARD2 = decodeXorString(toXorChars(""));
    /**
     * Declared after the VI_ names it uses, since static fields initialise in source order.
     */
    private static final VariableInfo[] vinfo = {
        new VariableInfo(VI_LINK_NEW, decodeXorString(toXorChars("")), true, VariableInfo.NESTED)
        , new VariableInfo(VI_LINK_NEW_LINK, decodeXorString(toXorChars("")), true, VariableInfo.NESTED)
        , new VariableInfo(VI_LINK_WIZARD1, decodeXorString(toXorChars("")), true, VariableInfo.NESTED)
        , new VariableInfo(VI_LINK_WIZARD2, decodeXorString(toXorChars("")), true, VariableInfo.NESTED)
    };

    public VariableInfo[] getVariableInfo(TagData data) {
        return vinfo;
    }

	private static char[] toXorChars (String source) {
		char[] tempChars = source.toCharArray();
		if (tempChars.length<2) tempChars[0] ^= '>'; // single-character strings get an extra mask
		return tempChars;
	}

    private static String decodeXorString (char[] chars) {
		String result;
		char key;
		for (int i=0,len=chars.length;i<len;i++) {
			key = (char) (i%5);
			// Keys cycle 35, 52, 108, 118, 62 with mask '>'; for example, index 3 uses key 118.
			chars[i] ^= key==0?35:key==1?52:key==2?108:key==3?118:62;
		}
		result = new String(chars).intern();
		return result;
	}

}
