/*
 * Declares the three link variables the white-list tag sets for its body, each visible only inside
 * the tag.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class WhiteListTei extends TagExtraInfo implements TeiClasses {
    private static final String nameBase = "whitelist_";
    static final String VI_LINKVIEW = nameBase + "linkview";
    /**
     * Constant names and stored text differ here: VI_LINKDELETEGROUP resolves to
     * whitelist_linkdeleteselected and VI_LINKCOMPOSE to whitelist_linknewaddress, and these
     * strings are what pages must use.
     */
    static final String VI_LINKDELETEGROUP = nameBase + "linkdeleteselected";
    static final String VI_LINKCOMPOSE = nameBase + "linknewaddress";

    private static VariableInfo vinfo[] = {
            new VariableInfo(VI_LINKCOMPOSE, "java.lang.String", true, VariableInfo.NESTED),
            new VariableInfo(VI_LINKDELETEGROUP, "java.lang.String", true, VariableInfo.NESTED),
            new VariableInfo(VI_LINKVIEW, "java.lang.String", true, VariableInfo.NESTED)
        };

    public VariableInfo[] getVariableInfo(TagData data) {
        return vinfo;
    }
}
