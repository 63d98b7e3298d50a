package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/** List-to-string conversion number index and pagination arrows.
 * Exposes the following variables:
 * <ul>
 * <li><b>PAGE_STRING</b>: list-to-string converted item(s)
 * <li><b>HAS_NEXT</b>: if there is next group
 * <li><b>HAS_PREV</b>: if there is previous group
 * <li><b>LINK_NEXT</b>: link to next group
 * <li><b>LINK_PREV</b>: link to previous group
 * <li><b>TOTAL_LENGTH</b>: length of (unpaginated) number list
 * </ul>
 */
public class TextPagerTei extends TagExtraInfo implements TeiClasses {
    private static final String nameBase = 
        xorDecode(toXorChars(""));
    static final String PAGE_STRING = xorDecode(toXorChars(""));
    static final String HAS_NEXT = xorDecode(toXorChars(""));
    static final String HAS_PREV = xorDecode(toXorChars(""));
    static final String LINK_NEXT = xorDecode(toXorChars(""));
    static final String LINK_PREV = xorDecode(toXorChars(""));
    static final String TOTAL_LENGTH = xorDecode(toXorChars(""));
    /** Variable declarations for the tag
     */
    private static VariableInfo[] vinfo = {
        new VariableInfo(HAS_NEXT, 
                     xorDecode(toXorChars("")), 
                     true, 
                     VariableInfo.NESTED), 
        new VariableInfo(HAS_PREV, 
                     xorDecode(toXorChars("")), 
                     true, 
                     VariableInfo.NESTED), 
        new VariableInfo(LINK_NEXT, 
                     xorDecode(toXorChars("")), 
                     true, 
                     VariableInfo.NESTED), 
        new VariableInfo(LINK_PREV, 
                     xorDecode(toXorChars("")), 
                     true, 
                     VariableInfo.NESTED), 
        new VariableInfo(PAGE_STRING, 
                     xorDecode(toXorChars("")), 
                     true, 
                     VariableInfo.NESTED), 
        new VariableInfo(TOTAL_LENGTH, 
                     xorDecode(toXorChars("")), 
                     true, 
                     VariableInfo.NESTED)
    };
    /** Return <code>VariableInfo[]</code> describing Scripting Variables
     * to be defined into the (JSP) page.
     * <code>VariableInfo[]</code> has a length equal to the number of
     * variables.
     * The VariableInfo objects describe the variables.
     * These objects have getter methods that communicate this
     * information to JSP.
     * @param data TagData for the Tag.
     *
     * @return <code>VariableInfo[]</code> describing the scripting
     * variables exposed by this tag.
     */
    public VariableInfo[] getVariableInfo(TagData data) {
        return vinfo;
    }
    
    private static char[] toXorChars(String s) {
        char[] data = s.toCharArray();
        if (data.length < 2) data[0] ^= (char)0x76;
        return data;
    }
    
    private static String xorDecode(char[] data){      
        int len = data.length;
        for (int m = 0; len > m; m++){
            data[m] ^= (char)((m % 5 == 0) ? 0x09 : (m % 5 == 1) ? 0x32 : (m % 5 == 2) ? 0x15 : (m % 5 == 3) ? 0x21 : 0x76);
        }
        return (new String(data)).intern();
    }
}
