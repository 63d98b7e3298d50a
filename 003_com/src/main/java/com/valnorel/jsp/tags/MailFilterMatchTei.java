/*
 * Declares eight scripting variables for a tag body, each named by one of the VI_ constants and
 * typed by a class name built the same way. getVariableInfo ignores its TagData and returns one
 * static array, which is shared by every call.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class MailFilterMatchTei extends TagExtraInfo implements TeiClasses {

    final static String VI_ID = fromXorChars(toXorChars(""));
    final static String VI_IS_NEW = fromXorChars(toXorChars(""));
    final static String VI_MATCH_TEXT = fromXorChars(toXorChars(""));
    final static String VI_MATCH_FIELD = fromXorChars(toXorChars(""));
    final static String VI_MATCH_NEGATION = fromXorChars(toXorChars(""));
    final static String VI_LINKEDIT = fromXorChars(toXorChars(""));
    final static String VI_LINKDELETE = fromXorChars(toXorChars(""));
    final static String VI_LINKUPDATE = fromXorChars(toXorChars(""));
    private static final String nameBase = fromXorChars(toXorChars(""));


    /**
     * The array must come after the constants it reads, because static fields initialize in text
     * order and an earlier array would get null names. Each entry is declared new (true) and
     * NESTED, so it is visible only inside the tag body.
     */
    private static VariableInfo vinfo[] = {
        new VariableInfo(VI_ID, fromXorChars(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_MATCH_FIELD, fromXorChars(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_MATCH_TEXT, fromXorChars(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_MATCH_NEGATION, fromXorChars(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_IS_NEW, fromXorChars(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_LINKEDIT, fromXorChars(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_LINKDELETE, fromXorChars(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_LINKUPDATE, fromXorChars(toXorChars("")), true, VariableInfo.NESTED)
    };

    /**
     * Returns the same array object each time; the TagData argument is never read.
     */
    public VariableInfo[] getVariableInfo(TagData data) {
        return vinfo;
    }

    // Decodes the XOR-obfuscated string constants.
    private static char[] toXorChars(String s) {
        char[] xc = s.toCharArray();
        if (xc.length < 2) {
            xc[0] ^= 35;
            return xc;
        }
        return xc;
    }

    private static String fromXorChars(char[] xc) {
        char[] xc_ = xc;
        int length_ = xc_.length;
        // The key cycles by index modulo 5: index 6 gives 6 % 5 = 1, so key 77. The array passed
        // in is changed in place, and the result is interned.
        for (int i_=0; i_<length_; i_++) {
            switch (i_%5) {
                case 0: xc[i_] ^= 98; break;
                case 1: xc[i_] ^= 77; break;
                case 2: xc[i_] ^= 13; break;
                case 3: xc[i_] ^= 82; break;
                default: xc[i_] ^= 35; break;
            }
        }
        return new String(xc).intern();
    }
}
