/*
 * Tells the JSP container which scripting variables the layout list tag introduces: ID and NAME.
 * Both are nested, so they are visible only inside the tag body, and both are declared as new
 * variables. The VariableInfo array is built once during class initialisation.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class LayoutListTei
        extends TagExtraInfo
        implements TeiClasses {
    private static final String nameBase = decodeChars(encodeChars(""));
    /**
     * name of the variable containing the id of the loop property
     */
    static final String ID = decodeChars(encodeChars(""));

    /**
     * name of the variable containing the name of the loop property
     */
    static final String NAME = decodeChars(encodeChars(""));

    /**
     * the variables declared by this tei
     */
    private static VariableInfo[] vinfo = {
            new VariableInfo(ID,
                    decodeChars(encodeChars("")),
                    true, VariableInfo.NESTED),
            new VariableInfo(NAME,
                    decodeChars(encodeChars("")),
                    true, VariableInfo.NESTED),
    };

    /**
     * The TagData attributes are ignored, and every tag use receives this same shared array, so a
     * change to its elements would affect all pages.
     */
    public VariableInfo[] getVariableInfo(TagData data) {
        return vinfo;
    }

    private static char[] encodeChars(String string) {
        char[] arr = string.toCharArray();
        if(arr.length < 2)
            arr[0] ^= 0x5;
        return arr;
    }

    /**
     * Each character is XORed with one of five values chosen by its index modulo 5, and the result
     * is interned.
     */
    private static String decodeChars(char[] arr) {
        for(int len = arr.length, i = 0; len > i; i++) {
            arr[i] ^= i % 5 == 0 ? 0x35 :
                i % 5 == 1 ? 0x5 :
                i % 5 == 2 ? 0x43 :
                i % 5 == 3 ? 0x70 : 0x5;
        }
        return new String(arr).intern();
    }
}
