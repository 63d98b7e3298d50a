package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Tag extra info for emailaddress tag. Exports Bean attributes via the fields
 */
public class EmailAddressTei extends TagExtraInfo implements TeiClasses {

    static final String nameBase = decodeChars(stringToChars(""));

/**
    * provided beans etc. for associated Tag
    */  
    static final String VI_NAME = decodeChars(stringToChars(""));
    static final String VI_ADDRESS = decodeChars(stringToChars(""));
    static final String VI_HASNAME = decodeChars(stringToChars(""));
    static final String VI_IS_WELL_FORMED = decodeChars(stringToChars(""));
    static final String VI_LINK_VIEW_CONTACT = decodeChars(stringToChars(""));
    static final String VI_FULLADDRESS = decodeChars(stringToChars(""));

    static private final VariableInfo[] vinfo = {
        new VariableInfo(VI_NAME, decodeChars(stringToChars("")), true, VariableInfo.NESTED) // attribute for email name
        ,new VariableInfo(VI_ADDRESS, decodeChars(stringToChars("")), true, VariableInfo.NESTED) // attribute for email address
        ,new VariableInfo(VI_HASNAME, decodeChars(stringToChars("")), true, VariableInfo.NESTED) // attribute for whether a name is present
        ,new VariableInfo(VI_IS_WELL_FORMED, decodeChars(stringToChars("")), true, VariableInfo.NESTED) // attribute for well formed
        ,new VariableInfo(VI_LINK_VIEW_CONTACT, decodeChars(stringToChars("")), true, VariableInfo.NESTED) // URL to view the contact
        ,new VariableInfo(VI_FULLADDRESS, decodeChars(stringToChars("")), true, VariableInfo.NESTED) // attribute for full email address
    };

    public VariableInfo []getVariableInfo(TagData tagData) {
        return vinfo;
    }

    private static char[] stringToChars(String s) {
        //single-character strings get an extra xor:
        char[] c = s.toCharArray();
        if (c.length < 2)
            c[0] = (char) (((int) c[0]) ^ '~');
        return c;
    }

    private static String decodeChars(char[] c) {
        for (int l = c.length, i = 0; i < l; i++)
            c[i] = (char) (((int) c[i]) ^ ((i % 5 == 0) ? '\u001D' : (i % 5 == 2) ? 'C' : (i % 5 == 1) ? 'W' : (i % 5 == 3) ? '\'' : '~'));
        return new String(c).intern();
    }
}
