/*
 * Declares two scripting variables for a JSP tag, each visible only inside the tag body. Each
 * variable's name and type-name strings are built once, when the class loads, by the XOR routine
 * below. getVariableInfo returns that same prebuilt array for every use of the tag and ignores the
 * tag's attributes.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class EmailSearchTei extends TagExtraInfo implements TeiClasses {
    private final static String nameBase = xorDecrypt(toCharBuffer(""));

    static final String LINK_NEW = xorDecrypt(toCharBuffer(""));

    static final String LINK_EXECUTE = xorDecrypt(toCharBuffer(""));
    
    /**
     * Each entry gives a variable name, its type as a class-name string, true so the container
     * declares a new variable, and NESTED so the variable exists only between the start and end
     * tags.
     */
    private static VariableInfo[] vinfo = new VariableInfo[] {
        new VariableInfo(LINK_NEW, xorDecrypt(toCharBuffer("")), true, VariableInfo.NESTED),
        new VariableInfo(LINK_EXECUTE, xorDecrypt(toCharBuffer("")), true, VariableInfo.NESTED)
    };
    
    public VariableInfo[] getVariableInfo(TagData data) {
        return vinfo;
    }

    /**
     * A one-char input is XORed with 0x7d here and again with 12 in xorDecrypt, a net XOR of 0x71.
     * Longer inputs pass through unchanged.
     */
    private static char[] toCharBuffer(String s) {
        char ac[] = s.toCharArray();
        if(ac.length < 2) {
            ac[0] ^= 0x7d;
        }
        return ac;
    }
    /**
     * XORs each char in place with a key chosen by its position mod 5 (12, 75, 64, 55, 125), so
     * position 7 uses 64. The result is interned, so equal names share one String.
     */
    private static String xorDecrypt(char[] ac) {
        for(int i = 0, j = ac.length; i < j; i++) {
            int key;
            switch(i % 5){
                case 0:
                    key = 12;
                    break;
                case 1:
                    key = 75;
                    break;
                case 2:
                    key = 64;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 125;
                    break;
            }
            ac[i] ^= key;
        }
        return new String(ac).intern();
    }

}
