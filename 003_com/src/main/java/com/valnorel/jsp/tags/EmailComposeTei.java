package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Tag extra info for EmailCompose tag
 */
public class EmailComposeTei extends TagExtraInfo implements TeiClasses {

    static final String nameBase = decodeChars(stringToChars(""));

    /**
     * provided beans etc. for associated Tag
     */
    static final String VI_COMPOSE_IN_HTML = decodeChars(stringToChars(""));
    static final String IS_REPLY = decodeChars(stringToChars(""));
    static final String IS_FORWARD = decodeChars(stringToChars(""));
    static final String LINK_SAVE = decodeChars(stringToChars(""));
    static final String LINK_SEND = decodeChars(stringToChars(""));
    static final String VI_ALLOW_COMPOSE_IN_HTML = decodeChars(stringToChars(""));

    static private VariableInfo[] vinfo = {
        new VariableInfo(IS_REPLY, decodeChars(stringToChars("")), true, VariableInfo.NESTED) // true if reply
        , new VariableInfo(IS_FORWARD, decodeChars(stringToChars("")), true, VariableInfo.NESTED) // true if forward
        , new VariableInfo(LINK_SEND, decodeChars(stringToChars("")), true, VariableInfo.NESTED) // action url to send message
        , new VariableInfo(VI_COMPOSE_IN_HTML, decodeChars(stringToChars("")), true, VariableInfo.NESTED) // true if composing in html
        , new VariableInfo(VI_ALLOW_COMPOSE_IN_HTML, decodeChars(stringToChars("")), true, VariableInfo.NESTED) // true if composing in html is allowed
        , new VariableInfo(LINK_SAVE, decodeChars(stringToChars("")), true, VariableInfo.NESTED) // action url to save message
    };

    public VariableInfo[] getVariableInfo(TagData tagData) {
        return vinfo;
    }

    private static char[] stringToChars(String s) {
        //single-character strings get an extra xor:
        char[] c = s.toCharArray();
        if (c.length < 2) {
            c[0] = (char) (((int) c[0]) ^ '-');
        }
        return c;
    }

    private static String decodeChars(char[] cArr) {
        for (int l = cArr.length, i = 0; i < l; i++) {
            cArr[i] = (char) (((int) cArr[i]) ^ ((i % 5 == 0) ? '?' : (i % 5 == 2) ? '?' : (i % 5 == 1) ? '\u0014' : (i % 5 == 3) ? 'Y' : '-'));
        }
        return new String(cArr).intern();
    }
}
