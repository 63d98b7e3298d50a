/*
 * Declares the three nested scripting variables named by VI_ID, VI_LINKCREATE and
 * VI_LINKDELETESELECTED for MailAliasGroupTag's body. Names and type strings are decoded during
 * class initialization. The constants are assigned before the static block that reads them into
 * vinfo.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Describes the variables defined by the {@link MailAliasGroupTag} tag.
 */
public class MailAliasGroupTei extends TagExtraInfo implements TeiClasses {
    private static final String nameBase;

    static {
        nameBase = decodeXorString(toXorCharArray(""));
    }

    static final String VI_ID = decodeXorString(toXorCharArray(""));

    static final String VI_LINKCREATE = decodeXorString(toXorCharArray(""));
    static final String VI_LINKDELETESELECTED = decodeXorString(toXorCharArray(""));
    private static VariableInfo[] vinfo;

    static {
        vinfo = new VariableInfo[]{
                new VariableInfo(VI_ID, decodeXorString(toXorCharArray("")), true, VariableInfo.NESTED),
                new VariableInfo(VI_LINKCREATE, decodeXorString(toXorCharArray("")), true, VariableInfo.NESTED),
                new VariableInfo(VI_LINKDELETESELECTED, decodeXorString(toXorCharArray("")), true, VariableInfo.NESTED)};

    }

    /**
     * Returns the one shared static array for every tag use, whatever attributes data holds.
     */
    public VariableInfo[] getVariableInfo(TagData data) {
        return vinfo;
    }

    

    private static char[] toXorCharArray(String s) {
        char[] xor = s.toCharArray();
        // An array shorter than two chars has its first char XORed with 0x49 before decoding.
        if (xor.length < 2)
            xor[0] ^= 0x49;
        return xor;
    }
    private static String decodeXorString(char[] xor) {
        int i, mod;
        // Keys 100, 48, 19, 15 and 73 are picked by index % 5; for example, index 4 gets 73.
        for (i=0, mod = xor.length; i < mod; i++)
            xor[i] ^= i % 5 == 0 ? 100 : i % 5 == 1 ? 48 : i % 5 == 2 ? 19 : i % 5 == 3 ? 15 : 73;
        return (new String(xor)).intern();
    }


    
}

// Local variables:
// mode: java
// c-file-style: "java"
// End:
