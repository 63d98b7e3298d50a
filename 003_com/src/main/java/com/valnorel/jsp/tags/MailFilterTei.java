/*
 * Declares thirteen scripting variables for a tag body, one for each VI_ constant, each typed by a
 * class name built the same way. getVariableInfo ignores its TagData and returns one static array,
 * so every use of the tag gets the same declarations.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class MailFilterTei extends TagExtraInfo implements TeiClasses {

    private static final String nameBase     = fromXorChars(toXorChars(""));
    final static String VI_LINKEDIT      = fromXorChars(toXorChars(""));
    final static String VI_LINKCREATE    = fromXorChars(toXorChars(""));
    final static String VI_LINKDELETE    = fromXorChars(toXorChars(""));
    final static String VI_LINKUPDATE    = fromXorChars(toXorChars(""));
    final static String VI_LINKCREATEMATCH = fromXorChars(toXorChars(""));
    final static String VI_LINKMOVEUP    = fromXorChars(toXorChars(""));
    final static String VI_LINKMOVEDOWN  = fromXorChars(toXorChars(""));

    /**
     * These six constants sit apart from the seven above. Both groups are set before vinfo reads
     * them, because they come earlier in the text.
     */
    final static String VI_ID      = fromXorChars(toXorChars(""));
    final static String VI_IS_NEW  = fromXorChars(toXorChars(""));
    final static String VI_PRIORITY      = fromXorChars(toXorChars(""));
    final static String VI_MATCHCOMBO      = fromXorChars(toXorChars(""));
    final static String VI_STOP = fromXorChars(toXorChars(""));
    final static String VI_NAME = fromXorChars(toXorChars(""));



    /**
     * This array must stay after every VI_ constant, because static fields initialize in text
     * order and an entry placed before its constant would be built with a null name. Every entry
     * is declared new (true) and NESTED, so it is visible only inside the tag body.
     */
    private static VariableInfo vinfo[] = {
        new VariableInfo(VI_ID,
                         fromXorChars(toXorChars("")), true,
                         VariableInfo.NESTED),
        new VariableInfo(VI_PRIORITY,
                         fromXorChars(toXorChars("")), true,
                         VariableInfo.NESTED),
        new VariableInfo(VI_MATCHCOMBO,
                         fromXorChars(toXorChars("")), true,
                         VariableInfo.NESTED),
        new VariableInfo(VI_STOP,
                         fromXorChars(toXorChars("")), true,
                         VariableInfo.NESTED),
        new VariableInfo(VI_NAME,
                         fromXorChars(toXorChars("")), true,
                         VariableInfo.NESTED),
        new VariableInfo(VI_IS_NEW,
                         fromXorChars(toXorChars("")), true,
                VariableInfo.NESTED),
        new VariableInfo(VI_LINKEDIT,
                         fromXorChars(toXorChars("")), true,
                         VariableInfo.NESTED),
        new VariableInfo(VI_LINKCREATE,
                         fromXorChars(toXorChars("")), true,
                         VariableInfo.NESTED),
        new VariableInfo(VI_LINKDELETE,
                         fromXorChars(toXorChars("")), true,
                         VariableInfo.NESTED),
        new VariableInfo(VI_LINKUPDATE,
                         fromXorChars(toXorChars("")), true,
                         VariableInfo.NESTED),
        new VariableInfo(VI_LINKCREATEMATCH,
                         fromXorChars(toXorChars("")), true,
                         VariableInfo.NESTED),
        new VariableInfo(VI_LINKMOVEDOWN,
                         fromXorChars(toXorChars("")), true,
                         VariableInfo.NESTED),
        new VariableInfo(VI_LINKMOVEUP,
                         fromXorChars(toXorChars("")), true,
                         VariableInfo.NESTED)

    };

    /**
     * Returns the same array object on every call; the TagData argument is not read.
     */
    public VariableInfo[] getVariableInfo(TagData data) {
        return vinfo;
    }

    // Decodes the XOR-obfuscated string constants.
    private static char[] toXorChars(String s) {
        char[] xc = s.toCharArray();
        // A one-character input is XORed with 106, the same key fromXorChars uses at its default
        // position; longer input is returned unchanged.
        if (xc.length < 2) {
            xc[0] ^= 106;
            return xc;
        }
        return xc;
    }

    private static String fromXorChars(char[] xc) {
        char[] xc_ = xc;
        int length_ = xc_.length;
        for (int i_=0; i_<length_; i_++) {
            // Index 9 gives 9 % 5 = 4, which falls to the default case and key 106. The result is
            // interned so equal strings share one instance.
            switch (i_%5) {
                case 0: xc[i_] ^= 7; break;
                case 1: xc[i_] ^= 126; break;
                case 2: xc[i_] ^= 119; break;
                case 3: xc[i_] ^= 72; break;
                default: xc[i_] ^= 106; break;
            }
        }
        return new String(xc).intern();
    }
}
