/*
 * Declares the two String variables, NESTED in scope, that hold the delete-folders and
 * move-folders URLs EmailBaseLinksTag sets. The constant names must match the attributes that tag
 * stores, and getVariableInfo returns the same static array whatever the tag data.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class EmailBaseLinksTei extends TagExtraInfo implements TeiClasses {

    private static VariableInfo[] vinfo = new VariableInfo[] {

        new VariableInfo(EmailBaseLinksTei.LINK_DELETE_FOLDERS, "java.lang.String",
            true, VariableInfo.NESTED),
        new VariableInfo(EmailBaseLinksTei.LINK_MOVE_FOLDERS, "java.lang.String",
              true, VariableInfo.NESTED)

    };

    static final String LINK_MOVE_FOLDERS = "emailbaselinks_linkmovefolders";
    static final String LINK_DELETE_FOLDERS =
        "emailbaselinks_linkdeletefolders";

    private static final String nameBase = "emailbaselinks_";

    @Override
    public VariableInfo[] getVariableInfo(TagData data) {
        return vinfo;
    }

}
