package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/** User class list variables exporter
 */
public class UserClassListTei extends TagExtraInfo implements TeiClasses {
    private static final String nameBase = xorDecode(toXorChars(""));
    static final String NAME = xorDecode(toXorChars(""));
    static final String ID = xorDecode(toXorChars(""));

    
    private static VariableInfo[] vinfo = 
    {
            new VariableInfo(ID, xorDecode(toXorChars("")), true, VariableInfo.NESTED),            
            new VariableInfo(NAME, xorDecode(toXorChars("")), true, VariableInfo.NESTED),            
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
        if (data.length < 2) data[0] ^= (char)0x3e;
        return data;
    }
    
    private static String xorDecode(char[] data){      
        int len = data.length;
        for (int m = 0; len > m; m++){
            data[m] ^= (char)((m % 5 == 0) ? 0x0e : (m % 5 == 1) ? 0x37 : (m % 5 == 2) ? 0x3b : (m % 5 == 3) ? 0x6c : 0x3e);
        }
        return (new String(data)).intern();
    }
}
