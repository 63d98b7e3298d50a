/*
 * Tells the JSP translator to declare one scripting variable, named by ATTR_ITERATION_COUNTER,
 * with NESTED scope, so it exists only between the tag's start and end. Its class name is built at
 * class load by fromXorChars.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ForEachTei extends TagExtraInfo {
    private static final String nameBase=fromXorChars(toXorChars(""));
    static final String ATTR_ITERATION_COUNTER=fromXorChars(toXorChars(""));
    private static VariableInfo vinfo[] = {
        new VariableInfo(
                    ATTR_ITERATION_COUNTER, // name
                    fromXorChars(toXorChars("")), // className
                    true, // declare
                    VariableInfo.NESTED)};
    /**
     * Every use of the tag gets the same shared array; the TagData is not consulted.
     */
    public VariableInfo[] getVariableInfo(TagData data) {
        return vinfo;
    }
    private static char[] toXorChars(String src) {
        char[] chars=src.toCharArray();
        if (chars.length<2) chars[0]^=51;
        return chars;
    }
    private static String fromXorChars(char[] chars) {
        for (int i=0,j=chars.length;i<j;i++)
            chars[i]^=i%5 == 0 ? 102 : i%5 == 1 ? 41 : i%5 == 2 ? 38 : i%5 == 3 ? 68 : 51;
        return new String(chars).intern();
    }
}
