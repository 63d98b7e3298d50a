/*
 * Declares a single scripting variable for the address list tag, an iteration counter, newly
 * declared and NESTED so it exists only inside the body. The container refreshes it from the page
 * attribute of the same name on each pass, so the name must match the counter attribute
 * EmailAddressListTag sets.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class EmailAddressListTei extends TagExtraInfo implements TeiClasses {

    private static final String nameBase = decodeString(toChars(""));
    
    final static String ATTR_ITERATION_COUNTER = 
        decodeString(toChars(""));

    private static VariableInfo [] vinfo = new VariableInfo[] {
        new VariableInfo(ATTR_ITERATION_COUNTER, decodeString(toChars("")), true, VariableInfo.NESTED),
    };
    
    
    /**
     * Returns the same array on every call, whatever the TagData holds.
     */
    public VariableInfo[] getVariableInfo(TagData data) { 
        return vinfo;
    }
    
    /**
     * Arrays shorter than two chars get their first char XORed with 56; other arrays are
     * unchanged.
     */
    private static char[] toChars(String s) {
        char[] ca = s.toCharArray();
        if (ca.length < 2) {
            ca[0] ^= 56;
        }
        return ca;
    }
    
    /**
     * Keys cycle by position mod 5 (111, 31, 69, 45, 56), and the result is interned.
     */
    private static String decodeString(char[] ca) {
        int len = ca.length;
        for (int i=0; i<len; i++) {
            ca[i] ^= (i%5 == 0 ? 111 :
                        i%5 == 1 ? 31 :
                        i%5 == 2 ? 69 :
                        i%5 == 3 ? 45 :
                        56);
        }
        return new String(ca).intern();
    }
}
