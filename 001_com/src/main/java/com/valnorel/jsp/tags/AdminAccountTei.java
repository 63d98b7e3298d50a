/*
 * Declares the four string variables that AdminAccountTag sets, all NESTED so they exist only
 * inside the tag body, and returns the same static array for every use. The constants repeat the
 * names for use within the package; for example, LINK_MANUALBACKUP is
 * "adminaccount_linkmanualbackup".
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class AdminAccountTei extends TagExtraInfo implements TeiClasses {

    /**
     * The order of this array does not need to match the order in which the tag sets the
     * attributes.
     */
    private static VariableInfo vinfo[] = {
	    new VariableInfo("adminaccount_linkmanualbackup", "java.lang.String", true, VariableInfo.NESTED),
	    new VariableInfo("adminaccount_linkviewlicense", "java.lang.String", true, VariableInfo.NESTED),
	    new VariableInfo("adminaccount_linkviewscanpreferences", "java.lang.String", true, VariableInfo.NESTED),
	    new VariableInfo("adminaccount_linkupdateconfiguration", "java.lang.String", true, VariableInfo.NESTED)
    };

    private static final String nameBase = "adminaccount" + "_";

    static final String LINK_UPDATE_CONFIGURATION = nameBase + "linkupdateconfiguration", 
	    LINK_VIEW_SCAN_PREFERENCES = nameBase + "linkviewscanpreferences",
	    LINK_VIEWLICENSE = nameBase + "linkviewlicense", 
	    LINK_MANUALBACKUP = nameBase + "linkmanualbackup";

    public VariableInfo[] getVariableInfo(TagData data) {
	return vinfo;
    }
}
