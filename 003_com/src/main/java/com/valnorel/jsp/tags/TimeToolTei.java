package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/** Calendar parser scripting variables initializer
 */

public class TimeToolTei extends TagExtraInfo implements TeiClasses {
    
    
    static final String nameBase = 
        xorDecode(toXorChars(""));
    
    static final String VI_HOURS = 
        xorDecode(toXorChars(""));
    static final String VI_SECONDS = 
        xorDecode(toXorChars(""));
    static final String VI_WEEKDAY = 
        xorDecode(toXorChars(""));
    static final String VI_MONTH = 
        xorDecode(toXorChars(""));
    static final String VI_MINUTES = 
        xorDecode(toXorChars(""));
    static final String VI_YEAR = 
        xorDecode(toXorChars(""));

    private static final VariableInfo[] vinfo = {
        new VariableInfo(VI_HOURS, 
                     xorDecode(toXorChars("")), 
                     true, 
                     VariableInfo.NESTED), 
        new VariableInfo(VI_MINUTES, 
                     xorDecode(toXorChars("")), 
                     true, 
                     VariableInfo.NESTED), 
        new VariableInfo(VI_SECONDS, 
                     xorDecode(toXorChars("")), 
                     true, 
                     VariableInfo.NESTED), 
        new VariableInfo(VI_MONTH, 
                     xorDecode(toXorChars("")), 
                     true, 
                     VariableInfo.NESTED), 
        new VariableInfo(VI_YEAR, 
                     xorDecode(toXorChars("")), 
                     true, 
                     VariableInfo.NESTED), 
        new VariableInfo(VI_WEEKDAY, 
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
        if (data.length < 2) data[0] ^= (char)0x35;
        return data;
    }
    
    private static String xorDecode(char[] data){      
        int len = data.length;
        for (int m = 0; len > m; m++){
            data[m] ^= (char)((m % 5 == 0) ? 0x54 : (m % 5 == 1) ? 0x03 : (m % 5 == 2) ? 0x7c : (m % 5 == 3) ? 0x78 : 0x35);
        }
        return (new String(data)).intern();
    }
}
