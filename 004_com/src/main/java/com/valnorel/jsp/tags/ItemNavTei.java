package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ItemNavTei
        extends TagExtraInfo
        implements TeiClasses {
    private static final String nameBase = decodeChars(encodeChars(""));

    /**
     * name of the variable for the previous item link
     */
    static final String LINKPREVMSG;

    /**
     * name of the variable for the next item link
     */
    static final String LINKNEXTMSG;

    /**
     * name of the variable for the has next boolean flag
     */
    static final String HASNEXTMSG;

    /**
     * name of the variable for the has previous boolean flag
     */
    static final String HASPREVMSG = decodeChars(encodeChars(
            ""));

    /**
     * name of the variable for the total number of entries
     */
    static final String TOTAL;

    /**
     * name of the variable for the current entry index
     */
    static final String CURRENTINDEX = decodeChars(encodeChars(
            ""));

    static {
        TOTAL = decodeChars(encodeChars(""));
        LINKNEXTMSG = decodeChars(encodeChars(
                ""));
        LINKPREVMSG = decodeChars(encodeChars(
                ""));
        HASNEXTMSG = decodeChars(encodeChars(""));
    }

    /**
     * the variables declared by this tei
     */
    private static VariableInfo[] vinfo = {
            new VariableInfo(LINKPREVMSG,
                    decodeChars(encodeChars("")),
                    true, VariableInfo.NESTED),
            new VariableInfo(LINKNEXTMSG,
                    decodeChars(encodeChars("")),
                    true, VariableInfo.NESTED),
            new VariableInfo(HASNEXTMSG,
                    decodeChars(encodeChars("")),
                    true, VariableInfo.NESTED),
            new VariableInfo(HASPREVMSG,
                    decodeChars(encodeChars("")),
                    true, VariableInfo.NESTED),
            new VariableInfo(TOTAL,
                    decodeChars(encodeChars("")),
                    true, VariableInfo.NESTED),
            new VariableInfo(CURRENTINDEX,
                    decodeChars(encodeChars("")),
                    true, VariableInfo.NESTED),
    };

    public VariableInfo[] getVariableInfo(TagData data) {
        return vinfo;
    }

    private static char[] encodeChars(String string) {
        char[] arr = string.toCharArray();
        if(arr.length < 2)
            arr[0] ^= 0x19;
        return arr;
    }

    private static String decodeChars(char[] arr) {
        for(int len = arr.length, i = 0; len > i; i++) {
            arr[i] ^= i % 5 == 0 ? 0x13 :
                i % 5 == 1 ? 0x24 :
                i % 5 == 2 ? 0x46 :
                i % 5 == 3 ? 0x5d : 0x19;
        }
        return new String(arr).intern();
    }
}
