/*
 * Declares the single NESTED scripting variable a counting tag exposes, with its name and class
 * name built at class load through toXorChars and decode; getVariableInfo returns that one-entry
 * array for every use.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * <p>Defines the beans produced by ObjectCountTag.
 * </p>
 */
public class ObjectCountTei extends TagExtraInfo implements TeiClasses {

    private final static String nameBase = decode(toXorChars(""));
    static final String NUMOBJECTS = decode(toXorChars(""));
    private static VariableInfo[] vinfo = new VariableInfo[]{
        new VariableInfo(NUMOBJECTS, decode(toXorChars("")), true, VariableInfo.NESTED)
    };

    public ObjectCountTei() {
        super();
    }
    
    /**
     * TagData is not consulted, so the declared variable never depends on the tag's attributes.
     */
    public VariableInfo[] getVariableInfo(TagData data) {
        return vinfo;
    }
    
    // Single-character strings get an extra XOR before decoding.
    private static char[] toXorChars(String input) {
        char[] chars = input.toCharArray();
        // A one-character input is XORed here and again at position 0 in decode; inputs of two or
        // more characters are changed only by decode.
        if (chars.length < 2) chars[0] ^= 0x10;
        return chars;
    }

    // XORs each character with a key repeating every five characters.
    private static String decode(char[] data) {
        int len = data.length;
        char[] temp = data;
        for (int n = 0; n < len; n++) {
            char ch = temp[n];
            int mask;
            switch (n % 5) {
                case 0: mask = 0x1D; break;
                case 1: mask = 'Q'; break;
                case 2: mask = 0x0E; break;
                case 3: mask = '_'; break;
                case 4: default: mask = 0x10; break;
            }
            temp[n] = (char) (ch ^ mask);
        }
        return new String(temp).intern();
    }

}
