/*
 * Tells the JSP container which scripting variables a tag declares: three names, each held in a
 * static constant and paired with a type-name string. Every string comes from decodeXorString
 * during class initialization. The field initializers for URL, WIDTH and HEIGHT run before the
 * static block that reads them into vinfo.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Describes the variables defined by the logo tag.
 */
public class LogoTei extends TagExtraInfo implements TeiClasses {
    private static final String nameBase;

    static {
        nameBase = decodeXorString(toXorCharArray(""));
    }

    static final String URL = decodeXorString(toXorCharArray(""));
    static final String WIDTH = decodeXorString(toXorCharArray(""));
    static final String HEIGHT = decodeXorString(toXorCharArray(""));
    private static VariableInfo[] vinfo;

    static {
        vinfo = new VariableInfo[]{
                new VariableInfo(URL, decodeXorString(toXorCharArray("")), true, VariableInfo.NESTED),
                new VariableInfo(WIDTH, decodeXorString(toXorCharArray("")), true, VariableInfo.NESTED),
                new VariableInfo(HEIGHT, decodeXorString(toXorCharArray("")), true, VariableInfo.NESTED)};
    }

    /**
     * Ignores data and returns the same static array on every call. Each entry is declared as a
     * new variable with NESTED scope, so it is visible only between the tag's start and end.
     */
    public VariableInfo[] getVariableInfo(TagData data) {
        return vinfo;
    }

    

    private static char[] toXorCharArray(String s) {
        char[] xor = s.toCharArray();
        // An array shorter than two chars first has its leading char XORed with 9, before
        // decodeXorString applies its own key.
        if (xor.length < 2)
            xor[0] ^= 9;
        return xor;
    }
    private static String decodeXorString(char[] xor) {
        int i, mod;
        // XORs character i in place with a key picked by i % 5, cycling through 31, 88, 17, 105
        // and 9; for example, index 7 gets 17 because 7 % 5 is 2.
        for (i=0, mod = xor.length; i < mod; i++)
            xor[i] ^= i % 5 == 0 ? 31 : i % 5 == 1 ? 88 : i % 5 == 2 ? 17 : i % 5 == 3 ? 105 : 9;
        return (new String(xor)).intern();
    }


    
}

// Local variables:
// mode: java
// c-file-style: "java"
// End:
