/*
 * Declares seven nested scripting variables for MailAliasTag's body, one for each constant from ID
 * to IS_NEW, each paired with a decoded type-name string. Class initialization runs top to bottom,
 * so every constant is set before the static block places it in vinfo. The array lists them in a
 * different order from the field declarations.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Describes the variables defined by the {@link MailAliasTag} tag.
 */
public class MailAliasTei extends TagExtraInfo implements TeiClasses {
    private static final String nameBase;

    static {
        nameBase = decodeXorString(toXorCharArray(""));
    }

    static final String ID = decodeXorString(toXorCharArray(""));

    static final String USERNAME = decodeXorString(toXorCharArray(""));
    static final String ALIAS = decodeXorString(toXorCharArray(""));
    static final String LINK_DELETE = decodeXorString(toXorCharArray(""));
    static final String LINK_EDIT = decodeXorString(toXorCharArray(""));
    static final String LINK_UPDATE = decodeXorString(toXorCharArray(""));
    static final String IS_NEW = decodeXorString(toXorCharArray(""));
    private static VariableInfo[] vinfo;

    static {
        // Each entry declares a new variable (true) with NESTED scope, so it exists only between
        // the tag's start and end.
        vinfo = new VariableInfo[]{
                new VariableInfo(ID, decodeXorString(toXorCharArray("")), true, VariableInfo.NESTED),
                new VariableInfo(LINK_DELETE, decodeXorString(toXorCharArray("")), true, VariableInfo.NESTED),
                new VariableInfo(LINK_EDIT, decodeXorString(toXorCharArray("")), true, VariableInfo.NESTED),
                new VariableInfo(LINK_UPDATE, decodeXorString(toXorCharArray("")), true, VariableInfo.NESTED),
                new VariableInfo(USERNAME, decodeXorString(toXorCharArray("")), true, VariableInfo.NESTED),
                new VariableInfo(ALIAS, decodeXorString(toXorCharArray("")), true, VariableInfo.NESTED),
                new VariableInfo(IS_NEW, decodeXorString(toXorCharArray("")), true, VariableInfo.NESTED),
        };

    }

    /**
     * Returns the shared static array regardless of data.
     */
    public VariableInfo[] getVariableInfo(TagData data) {
        return vinfo;
    }

    

    private static char[] toXorCharArray(String s) {
        char[] xor = s.toCharArray();
        // An array shorter than two chars has its first char XORed with 0x19 before decoding.
        if (xor.length < 2)
            xor[0] ^= 0x19;
        return xor;
    }
    private static String decodeXorString(char[] xor) {
        int i, mod;
        // Keys 50, 80, 80, 2 and 25 are picked by index % 5, so indexes 1 and 2 share the key 80.
        for (i=0, mod = xor.length; i < mod; i++)
            xor[i] ^= i % 5 == 0 ? 50 : i % 5 == 1 ? 80 : i % 5 == 2 ? 80 : i % 5 == 3 ? 2 : 25;
        return (new String(xor)).intern();
    }


    
}

// Local variables:
// mode: java
// c-file-style: "java"
// End:
