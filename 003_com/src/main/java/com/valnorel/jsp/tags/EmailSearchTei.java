/*
 * Declares two scripting variables that JSP pages can use as Java variables, each visible only
 * inside the tag's body. Their names and class names are static strings built once at class load
 * by xorToChars and decodeString. getVariableInfo returns that one shared array for every call.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class EmailSearchTei extends javax.servlet.jsp.tagext.TagExtraInfo implements TeiClasses {

    private static final String nameBase = decodeString(xorToChars(""));

    static final String
            LINK_NEW = decodeString(xorToChars("")),
            LINK_EXECUTE = decodeString(xorToChars(""));

    /**
     * Each entry passes true for declare and uses NESTED scope, so the variable exists only
     * between the start and end tags.
     */
    private static VariableInfo[] vinfo = new VariableInfo[]{
            new VariableInfo(LINK_NEW, decodeString(xorToChars("")), true, VariableInfo.NESTED),
            new VariableInfo(LINK_EXECUTE, decodeString(xorToChars("")), true, VariableInfo.NESTED),
    };

    public VariableInfo[] getVariableInfo(TagData data) {
        return vinfo;
    } 
    
    private static char[] xorToChars(String in) {
        char[] ca = in.toCharArray();
        if(ca.length < 2)
            ca[0] ^= 0x78;
        return ca;
    }

    private static String decodeString(char[] cs)  {
        for (int i = 0, len = cs.length; i < len; i++) {
            // The character's index modulo 5 picks the key, so keys repeat every five characters;
            // for example, index 7 gives 7 % 5 = 2 and key 99.
            cs[i] ^=  (0 == i % 5 ? 3
                                : (1 == i % 5 ? 61
                                : (2 == i % 5 ? 99
                                : (3 == i % 5 ? 4
                                : 120)))
                                );
        }
        return new String(cs).intern();
    }
}
