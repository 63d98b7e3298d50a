/*
 * Declares three nested scripting variables for MailDomainAliasGroupTag's body, named by VI_ID,
 * VI_LINKCREATE and VI_LINKDELETESELECTED. Each name and type string is decoded once while the
 * class initializes. The constants are set before the static block that builds vinfo from them.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Describes the variables defined by the {@link MailDomainAliasGroupTag} tag.
 */
public class MailDomainAliasGroupTei extends TagExtraInfo implements TeiClasses {
    private static final String nameBase;
    static {
        nameBase = decodeXorString(toXorCharArray(""));
    }

    static final String VI_ID = decodeXorString(toXorCharArray(""));

    static final String VI_LINKCREATE = decodeXorString(toXorCharArray(""));
    static final String VI_LINKDELETESELECTED = decodeXorString(toXorCharArray(""));
    private static VariableInfo[] vinfo;
    static {
        vinfo = new VariableInfo[] {
            new VariableInfo(VI_ID, decodeXorString(toXorCharArray("")), true, VariableInfo.NESTED),
            new VariableInfo(VI_LINKCREATE, decodeXorString(toXorCharArray("")), true, VariableInfo.NESTED),
            new VariableInfo(VI_LINKDELETESELECTED, decodeXorString(toXorCharArray("")), true, VariableInfo.NESTED)};
    }

    /**
     * Returns that one static array on every call; data is not consulted.
     */
    public VariableInfo[] getVariableInfo(TagData data) {
        return vinfo;
    }

    private static char[] toXorCharArray(String s) {
        char[] xor = s.toCharArray();
        // An array shorter than two chars has its first char XORed with 0x71 before decoding.
        if (xor.length < 2)
            xor[0] ^= 0x71;
        return xor;
    }
    private static String decodeXorString(char[] xor) {
        int i, mod;
        // Keys 29, 19, 61, 83 and 113 are picked by index % 5; for example, index 9 gets 113
        // because 9 % 5 is 4.
        for (i=0, mod = xor.length; i < mod; i++)
            xor[i] ^= i % 5 == 0 ? 29 : i % 5 == 1 ? 19 : i % 5 == 2 ? 61 : i % 5 == 3 ? 83 : 113;
        return (new String(xor)).intern();
    }


    
}

// Local variables:
// mode: java
// c-file-style: "java"
// End:
