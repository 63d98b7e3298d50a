/*
 * Declares to the JSP translator a single scripting variable named VI_CODE. Its NESTED scope makes
 * it visible only inside the tag body, and its class name is built at class load by fromXorChars.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class I18NDefaultCodeTei extends TagExtraInfo {
    static final String nameBase=fromXorChars(toXorChars(""));
    static final String VI_CODE=fromXorChars(toXorChars(""));
    private static final VariableInfo vinfo[] = {new VariableInfo(VI_CODE,fromXorChars(toXorChars("")),true,VariableInfo.NESTED)
    };
    /**
     * Every use gets the same static array, whatever the TagData holds.
     */
    public VariableInfo[] getVariableInfo(TagData data) {
        return vinfo;
    }
    private static char[] toXorChars(String src) {
        char[] chars=src.toCharArray();
        if (chars.length<2) chars[0]^=99;
        return chars;
    }
    private static String fromXorChars(char[] chars) {
        for (int i=0,j=chars.length;i<j;i++)
            chars[i]^=i%5 == 0 ? 119 : i%5 == 1 ? 56 : i%5 == 2 ? 123 : i%5 == 3 ? 49 : 99;
        return new String(chars).intern();
    }
}
