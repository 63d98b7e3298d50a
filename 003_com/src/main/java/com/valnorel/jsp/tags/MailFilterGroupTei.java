/*
 * Declares three scripting variables for a tag body, each named by a package-visible VI_ constant
 * and typed by a class name built the same way. getVariableInfo ignores its TagData and hands back
 * one static array, so every use of the tag gets the same declarations.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class MailFilterGroupTei extends TagExtraInfo implements TeiClasses {

    final static String VI_LINKCREATEFILTER = fromXorChars(toXorChars(""));
    final static String VI_LINKDELETESELECTED = fromXorChars(toXorChars(""));
    final static String VI_ID = fromXorChars(toXorChars(""));
    private static final String nameBase = fromXorChars(toXorChars(""));


    /**
     * This array must stay below the VI_ constants, because static fields initialize in text order
     * and moving it up would build each VariableInfo with a null name. NESTED limits each variable
     * to the tag's body.
     */
    private static VariableInfo vinfo[] = {
        new VariableInfo(VI_ID, fromXorChars(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_LINKCREATEFILTER, fromXorChars(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_LINKDELETESELECTED, fromXorChars(toXorChars("")), true, VariableInfo.NESTED)
    };

    public VariableInfo[] getVariableInfo(TagData data) {
        return vinfo;
    }

    // Decodes the XOR-obfuscated string constants.
    private static char[] toXorChars(String s) {
        char[] xc = s.toCharArray();
        // A one-character input has that character XORed with 6, the same key fromXorChars uses at
        // its default position; longer input is returned unchanged.
        if (xc.length < 2) {
            xc[0] ^= 6;
            return xc;
        }
        return xc;
    }

    private static String fromXorChars(char[] xc) {
        char[] xc_ = xc;
        int length_ = xc_.length;
        for (int i_=0; i_<length_; i_++) {
            switch (i_%5) {
                case 0: xc[i_] ^= 71; break;
                case 1: xc[i_] ^= 126; break;
                case 2: xc[i_] ^= 108; break;
                case 3: xc[i_] ^= 47; break;
                default: xc[i_] ^= 6; break;
            }
        }
        return new String(xc).intern();
    }
}
