package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class LogoTei
        extends TagExtraInfo
        implements TeiClasses {
    private static final String nameBase = decodeChars(encodeChars(""));

    /**
     * name of the variable containing the URL of the logo
     */
    static final String URL = decodeChars(encodeChars(""));

    /**
     * name of the variable containing the width of the logo
     */
    static final String WIDTH;

    /**
     * name of the variable containing the height of the logo
     */
    static final String HEIGHT = decodeChars(encodeChars(""));

    /**
     * the variables declared by this tei
     */
    private static VariableInfo[] vinfo;

    static {
        WIDTH = decodeChars(encodeChars(""));

        vinfo = new VariableInfo[] {
                new VariableInfo(URL,
                        decodeChars(encodeChars("")),
                        true, VariableInfo.NESTED),
                new VariableInfo(WIDTH,
                        decodeChars(encodeChars("")),
                        true, VariableInfo.NESTED),
                new VariableInfo(HEIGHT,
                        decodeChars(encodeChars("")),
                        true, VariableInfo.NESTED),
        };
    }

    public VariableInfo[] getVariableInfo(TagData data) {
        return vinfo;
    }

    private static char[] encodeChars(String string) {
        char[] arr = string.toCharArray();
        if(arr.length < 2)
            arr[0] ^= 0x73;
        return arr;
    }

    private static String decodeChars(char[] arr) {
        for(int len = arr.length, i = 0; len > i; i++) {
            arr[i] ^= i % 5 == 0 ? 0x11 :
                i % 5 == 1 ? 0xf :
                i % 5 == 2 ? 0x5c :
                i % 5 == 3 ? 0x40 : 0x73;
        }
        return new String(arr).intern();
    }
}
