/*
 * Tells the JSP container that the folder destination tag exposes two nested scripting variables,
 * an id and a name. Their class names are decoded when the class loads.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Tag extra info for EmailFolderDestination tag
 */
public class EmailFolderDestinationTei extends TagExtraInfo implements TeiClasses {

    static final String ID = decodeChars(stringToChars(""));
    static final String NAME = decodeChars(stringToChars(""));

    /**
     * The trailing comma is legal in an array initializer and adds no element, so the array holds
     * exactly two entries.
     */
    static private VariableInfo[] vinfo = {
        new VariableInfo(ID, decodeChars(stringToChars("")), true, VariableInfo.NESTED),
        new VariableInfo(NAME, decodeChars(stringToChars("")), true, VariableInfo.NESTED)
            ,};

    public VariableInfo []getVariableInfo(TagData tagData) {
        return vinfo;
    }

    private static char[] stringToChars(String s) {
        //single-character strings get an extra xor:
        char[] c = s.toCharArray();
        if (c.length < 2) {
            c[0] = (char) (((int) c[0]) ^ 52);
        }
        return c;
    }

    /**
     * Each char is XORed with a key chosen by its index mod 5, and the interned result is
     * returned.
     */
    private static String decodeChars(char[] cArr) {
        for (int l = cArr.length, i = 0; i < l; i++) {
            cArr[i] = (char) (((int) cArr[i]) ^ ((i % 5 == 0) ? 113 : (i % 5 == 2) ? 23 : (i % 5 == 1) ? 2 : (i % 5 == 3) ? 45 : 52));
        }
        return new String(cArr).intern();
    }
}
