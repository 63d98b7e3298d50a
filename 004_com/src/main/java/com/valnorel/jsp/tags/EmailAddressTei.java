/*
 * Declares the six scripting variables the address tag's body can use, each newly declared with
 * NESTED scope. The VI_ constants initialize before vinfo because static fields run in textual
 * order. Each name must match a page attribute EmailAddressTag sets, so the container can fill the
 * variable.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class EmailAddressTei extends TagExtraInfo implements TeiClasses {

    static final String nameBase = decodeString(toChars(""));
    
    static final String VI_FULLADDRESS    = decodeString(toChars(""));
    static final String VI_NAME           = decodeString(toChars(""));
    static final String VI_HASNAME        = decodeString(toChars(""));
    static final String VI_ADDRESS        = decodeString(toChars(""));
    static final String VI_IS_WELL_FORMED = decodeString(toChars(""));
    static final String VI_LINK_VIEW_CONTACT = decodeString(toChars(""));
    
    /**
     * Entry order is independent of the constant order above. Each entry pairs a name with the
     * Java type name the translator uses to declare the variable.
     */
    private static final VariableInfo [] vinfo = new VariableInfo[] {
        new VariableInfo(VI_NAME, decodeString(toChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_ADDRESS, decodeString(toChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_HASNAME, decodeString(toChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_IS_WELL_FORMED, decodeString(toChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_LINK_VIEW_CONTACT, decodeString(toChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_FULLADDRESS, decodeString(toChars("")), true, VariableInfo.NESTED),
    };
    
    
    /**
     * Returns the same array on every call, whatever the TagData holds.
     */
    public VariableInfo[] getVariableInfo(TagData data) { 
        return vinfo;
    }
    
    /**
     * Arrays shorter than two chars get their first char XORed with 10; other arrays are
     * unchanged.
     */
    private static char[] toChars(String s) {
        char[] ca = s.toCharArray();
        if (ca.length < 2) {
            ca[0] ^= 10;
        }
        return ca;
    }
    
    /**
     * Keys cycle by position mod 5 (13, 33, 114, 116, 10), and the result is interned.
     */
    private static String decodeString(char[] ca) {
        int len = ca.length;
        for (int i=0; i<len; i++) {
            ca[i] ^= (i%5 == 0 ? 13 :
                        i%5 == 1 ? 33 :
                        i%5 == 2 ? 114 :
                        i%5 == 3 ? 116 :
                        10);
        }
        return new String(ca).intern();
    }
}
