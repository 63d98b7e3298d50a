/*
 * Declares four NESTED scripting variables for a list-iterating tag, pairing each name constant
 * with a class name, all built at class load through toXorChars and decode; getVariableInfo
 * returns the same array for every use of the tag.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * <p>Defines the beans produced by ObjectListTag.
 * </p>
 *
 * @see ObjectListTag
 */
public class ObjectListTei extends TagExtraInfo implements TeiClasses {

    private final static String nameBase = decode(toXorChars(""));
    final static String ATTR_ITERATION_COUNTER = decode(toXorChars(""));
    final static String IS_ITEM = decode(toXorChars(""));
    final static String IS_FOLDER = decode(toXorChars(""));
    final static String IS_LAST = decode(toXorChars(""));
    /**
     * The trailing comma after the last entry is legal in a Java array initializer and adds no
     * element, so the array holds exactly four variables; the name constants must stay declared
     * above because this initializer reads them.
     */
    private static VariableInfo[] vinfo = new VariableInfo[]{
        new VariableInfo(ATTR_ITERATION_COUNTER, decode(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(IS_ITEM, decode(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(IS_FOLDER, decode(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(IS_LAST, decode(toXorChars("")), true, VariableInfo.NESTED),
       
    };

    public ObjectListTei() {
        super();
    }

    public VariableInfo[] getVariableInfo(TagData data) {
        return vinfo;
    }
    
    // Single-character strings get an extra XOR before decoding.
    private static char[] toXorChars(String input) {
        char[] chars = input.toCharArray();
        // Only single-character inputs get this first XOR; decode then applies its position 0 mask
        // on top of it.
        if (chars.length < 2) chars[0] ^= '8';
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
                case 0: mask = 0x05; break;
                case 1: mask = 0x15; break;
                case 2: mask = 0x70; break;
                case 3: mask = '!'; break;
                case 4: default: mask = '8'; break;
            }
            temp[n] = (char) (ch ^ mask);
        }
        return new String(temp).intern();
    }

}
