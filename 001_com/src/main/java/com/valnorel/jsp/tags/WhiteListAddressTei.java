/*
 * Declares the id, address and update-link variables that the white-list address tag fills for its
 * body, all nested and named with the whitelistaddress_ prefix.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class WhiteListAddressTei extends TagExtraInfo implements TeiClasses {
    private static final String nameBase = "whitelistaddress_";
    static final String VI_ID = nameBase + "id";
    static final String VI_ADDRESS = nameBase + "address";
    static final String VI_LINKUPDATE = nameBase + "linkupdate";

    /**
     * VI_ID is Long because the tag stores Long.valueOf of the entry id.
     */
    private static VariableInfo vinfo[] = {
            new VariableInfo(VI_ID, "java.lang.Long", true, VariableInfo.NESTED),
            new VariableInfo(VI_ADDRESS, "java.lang.String", true, VariableInfo.NESTED),
            new VariableInfo(VI_LINKUPDATE, "java.lang.String", true, VariableInfo.NESTED)
        };

    public VariableInfo[] getVariableInfo(TagData data) {
        return vinfo;
    }
}
