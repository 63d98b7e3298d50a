/*
 * Declares the seven scripting variables the virus-scan preferences tag gives its body: the update
 * link, the enabled flag, response type, success code, command, delay and quote flag. The prefix
 * virusscan_ plus each suffix must equal the attribute names the tag sets, since that tag writes
 * them as string literals rather than using these constants.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class VirusScanPreferencesTei extends TagExtraInfo implements TeiClasses {
    private static final String nameBase = "virusscan_";
    static final String ENABLED = nameBase + "isenabled";
    static final String COMMAND = nameBase + "command";
    static final String RESPONSETYPE = nameBase + "responsetype";
    static final String SUCCESSCODE = nameBase + "successcode";
    static final String DELAY = nameBase + "delay";
    static final String USE_QUOTES = nameBase + "usequotes";
    static final String LINK_UPDATE = nameBase + "linkupdate";

    /**
     * Declared classes must match what the tag stores. RESPONSETYPE and SUCCESSCODE are String
     * because the tag converts them with Integer.toString, DELAY is Integer, and both flags are
     * Boolean. NESTED limits each variable to the tag body.
     */
    private static VariableInfo vinfo[] = {
            new VariableInfo(VirusScanPreferencesTei.LINK_UPDATE, "java.lang.String", true, VariableInfo.NESTED),
            new VariableInfo(VirusScanPreferencesTei.ENABLED, "java.lang.Boolean", true, VariableInfo.NESTED),
            new VariableInfo(VirusScanPreferencesTei.RESPONSETYPE, "java.lang.String", true, VariableInfo.NESTED),
            new VariableInfo(VirusScanPreferencesTei.SUCCESSCODE, "java.lang.String", true, VariableInfo.NESTED),
            new VariableInfo(VirusScanPreferencesTei.COMMAND, "java.lang.String", true, VariableInfo.NESTED),
            new VariableInfo(VirusScanPreferencesTei.DELAY, "java.lang.Integer", true, VariableInfo.NESTED),
            new VariableInfo(VirusScanPreferencesTei.USE_QUOTES, "java.lang.Boolean", true, VariableInfo.NESTED)
        };

    /**
     * Ignores the tag's attributes and returns the same list each time.
     */
    public VariableInfo[] getVariableInfo(TagData data) {
        return vinfo;
    }
}
