/*
 * Tells the JSP translator which scripting variables a block-navigation tag exposes. Twelve names
 * are built once at class load by passing literals through toXorChars and decode, and each is
 * paired with a class name in a shared VariableInfo array. getVariableInfo returns that same array
 * for every use of the tag. Each variable is declared new and scoped NESTED, so it exists only
 * between the tag's start and end.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ObjectBlockNavTei extends TagExtraInfo implements TeiClasses {

    private final static String nameBase = decode(toXorChars(""));
    final static String INTERNALSTARTINDEX = decode(toXorChars(""));
    final static String STARTINDEX = decode(toXorChars(""));
    final static String ENDINDEX = decode(toXorChars(""));
    final static String REQSIZE = decode(toXorChars(""));
    final static String TOTAL = decode(toXorChars(""));
    final static String LINKPREVBLOCK = decode(toXorChars(""));
    final static String LINKNEXTBLOCK = decode(toXorChars(""));
    final static String HASNEXTBLOCK = decode(toXorChars(""));
    final static String HASPREVBLOCK = decode(toXorChars(""));
    final static String LINKRESIZEBLOCK = decode(toXorChars(""));
    final static String CURRENTBLOCKSIZE = decode(toXorChars(""));
    final static String ACTUALBLOCKSIZE = decode(toXorChars(""));
    /**
     * This initializer reads the name constants above, which Java allows only because they are
     * declared earlier in the class, so keep them above this array. The second argument of each
     * entry is the variable's class name.
     */
    private final static VariableInfo[] vinfo = new VariableInfo[]{
        new VariableInfo(INTERNALSTARTINDEX, decode(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(STARTINDEX, decode(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(ENDINDEX, decode(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(TOTAL, decode(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(REQSIZE, decode(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(LINKPREVBLOCK, decode(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(LINKNEXTBLOCK, decode(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(CURRENTBLOCKSIZE, decode(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(ACTUALBLOCKSIZE, decode(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(LINKRESIZEBLOCK, decode(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(HASNEXTBLOCK, decode(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(HASPREVBLOCK, decode(toXorChars("")), true, VariableInfo.NESTED)
    };

    public ObjectBlockNavTei() {
        super();
    }

    /**
     * The data argument is ignored, so every use of the tag gets the same variables whatever its
     * attributes.
     */
    public VariableInfo[] getVariableInfo(TagData data) {
        return vinfo;
    }
    
    // Single-character strings get an extra XOR before decoding.
    private static char[] toXorChars(String input) {
        char[] chars = input.toCharArray();
        // Only a one-character input takes this extra XOR, using the same value decode applies at
        // positions 4, 9 and so on; decode then XORs position 0 again with its own mask.
        if (chars.length < 2) chars[0] ^= 'E';
        return chars;
    }

    // XORs each character with a key repeating every five characters.
    private static String decode(char[] data) {
        int len = data.length;
        // temp is the same array as data, so decoding writes over the caller's array; toXorChars
        // passes in a fresh array from toCharArray, so the literal itself is left untouched.
        char[] temp = data;
        for (int n = 0; n < len; n++) {
            char ch = temp[n];
            int mask;
            // The mask depends on the position modulo five: position 7 takes the case 2 mask
            // because 7 % 5 = 2.
            switch (n % 5) {
                case 0: mask = '`'; break;
                case 1: mask = '?'; break;
                case 2: mask = ':'; break;
                case 3: mask = '_'; break;
                case 4: default: mask = 'E'; break;
            }
            temp[n] = (char) (ch ^ mask);
        }
        return new String(temp).intern();
    }

}
