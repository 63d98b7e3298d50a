/*
 * Declares the nested scripting variables that FileTag publishes for a file, so a JSP body can use
 * them as typed Java variables. Names carry the "file_" prefix, which keeps them distinct from
 * FileFolderTei's names: both declare a modifieddate variable, but as file_modifieddate and
 * filefolder_modifieddate. Each entry's type matches the object FileTag stores under that name.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class FileTei extends TagExtraInfo implements TeiClasses {
    private static final String nameBase = "file_";
    /**
     * Public keys, so code outside this package can read them too; FileTag uses them as page
     * attribute names.
     */
    public static final String FULLNAME = nameBase + "fullname";
    public static final String NAME = nameBase + "name";
    public static final String EXTENSION = nameBase + "extension";
    public static final String MODIFIED = nameBase + "modifieddate";
    public static final String SIZE = nameBase + "size";
    public static final String LINK_DOWNLOAD = nameBase + "linkdownload";
    public static final String LINK_OPEN = nameBase + "linkopen";
    public static final String IS_LOCKED = nameBase + "islocked";
    public static final String IS_LOCKED_THIS_USER = nameBase +
        "islockedbythisuser";
    /**
     * CAN_UNLOCK, LOCK_OWNER and LOCK_TIME are set by FileTag only for locked items, so a body
     * should read them only when file_islocked is true.
     */
    public static final String CAN_UNLOCK = nameBase + "canunlock";
    public static final String LOCK_OWNER = nameBase + "lockowner";
    public static final String LOCK_TIME = nameBase + "lockdate";
    public static final String LINK_LOCK = nameBase + "linklock";
    public static final String LINK_UNLOCK = nameBase + "linkunlock";
    public static final String LINK_EDIT = nameBase + "linkedit";
    public static final String IS_HTML = nameBase + "ishtml";
    public static final String LINK_VIEW = nameBase + "linkview";
    public static final String LINK_VIEWWITHCONTENT = nameBase +
        "linkviewwithcontent";
    public static final String LINK_UPDATE = nameBase + "linkupdate";
    public static final String LINK_DELETE = nameBase + "linkdelete";
    /**
     * One entry for each of the twenty constants above, each declared new with NESTED scope. Types
     * follow what FileTag stores: SIZE is java.lang.Long to match new Long(item.getSize()), and
     * IS_HTML is java.lang.Boolean to match new Boolean(canEditHtml); a mismatch would make the
     * generated cast fail.
     */
    static VariableInfo[] vinfo = new VariableInfo[] {
        new VariableInfo(FULLNAME,
                         "java.lang.String",
                         true,
                         VariableInfo.NESTED),
        new VariableInfo(
            MODIFIED,
            "java.util.Date",
            true,
            VariableInfo.NESTED),
        new VariableInfo(
            SIZE,
            "java.lang.Long",
            true,
            VariableInfo.NESTED),
        new VariableInfo(
            LINK_DOWNLOAD,
            "java.lang.String",
            true,
            VariableInfo.NESTED),
        new VariableInfo(
            LINK_OPEN,
            "java.lang.String",
            true,
            VariableInfo.NESTED),
        new VariableInfo(
            IS_LOCKED,
            "java.lang.Boolean",
            true,
            VariableInfo.NESTED),
        new VariableInfo(
            IS_LOCKED_THIS_USER,
            "java.lang.Boolean",
            true,
            VariableInfo.NESTED),
        new VariableInfo(
            CAN_UNLOCK,
            "java.lang.Boolean",
            true,
            VariableInfo.NESTED),
        new VariableInfo(
            LOCK_OWNER,
            "java.lang.String",
            true,
            VariableInfo.NESTED),
        new VariableInfo(
            LOCK_TIME,
            "java.util.Date",
            true,
            VariableInfo.NESTED),
        new VariableInfo(
            LINK_LOCK,
            "java.lang.String",
            true,
            VariableInfo.NESTED),
        new VariableInfo(
            LINK_UNLOCK,
            "java.lang.String",
            true,
            VariableInfo.NESTED),
        new VariableInfo(
            LINK_EDIT,
            "java.lang.String",
            true,
            VariableInfo.NESTED),
        new VariableInfo(
            IS_HTML,
            "java.lang.Boolean",
            true,
            VariableInfo.NESTED),
        new VariableInfo(
            LINK_VIEW,
            "java.lang.String",
            true,
            VariableInfo.NESTED),
        new VariableInfo(
            LINK_VIEWWITHCONTENT,
            "java.lang.String",
            true,
            VariableInfo.NESTED),
        new VariableInfo(
            LINK_UPDATE,
            "java.lang.String",
            true,
            VariableInfo.NESTED),
        new VariableInfo(
            LINK_DELETE,
            "java.lang.String",
            true,
            VariableInfo.NESTED),
        new VariableInfo(
            NAME,
            "java.lang.String",
            true,
            VariableInfo.NESTED),
        new VariableInfo(
            EXTENSION,
            "java.lang.String",
            true,
            VariableInfo.NESTED)
    };

    public FileTei() {
        super();
    }

    /**
     * Ignores tagData and hands back the same static array on every call.
     */
    public VariableInfo[] getVariableInfo(TagData tagData) {
        return vinfo;
    }
}
