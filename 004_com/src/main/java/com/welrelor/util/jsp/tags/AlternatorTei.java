/*
 * Tells the JSP container about the scripting variable the alternator tag introduces. Its name is
 * read from one tag attribute and its type is a class name held in the string table. It is
 * declared NESTED, so it is visible only between the start and end tags.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * <p/>
 * The tag info for AlternatorTag
 */

public class AlternatorTei extends TagExtraInfo {
    private static final int[] STR_ENCRYPT_KEY_VALS = {5, 86, 68, 37, 37};
    private static String[] strings;


    public VariableInfo[] getVariableInfo(TagData data) {
        String s = (String) data.getAttribute(strings[0]);
        VariableInfo[] ret = new VariableInfo[1];
        // The third argument asks the container to declare a new variable rather than reuse one
        // already in scope.
        ret[0] = new VariableInfo(s, strings[1], true, VariableInfo.NESTED);
        return ret;
    }

    private static char[] toCharBuffer(String s) {
        char[] cbs = s.toCharArray();
        if (cbs.length < 2) cbs[0] ^= 0x25;
        return cbs;
    }

    private static String transformChars(char[] cbs) {
        for (int i = 0, len = cbs.length; i < len; i++) {
            cbs[i] = (char) (cbs[i] ^ STR_ENCRYPT_KEY_VALS[i % 5]);
        }
        return new String(cbs).intern();
    }

    static {
        strings = new String[]{
            transformChars(toCharBuffer("")),
            transformChars(toCharBuffer(""))
        };
    }
}
