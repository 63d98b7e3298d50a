/*
 * Declares the seventeen scripting variables a user tag exposes to its body, so JSP pages can read
 * a user's id, links, name parts, disk quota and usage, last login date, password, class and role
 * flags as typed values. Each name is the prefix user_ plus a suffix. Whatever handler uses this
 * class must store page attributes under these exact names, with values of the declared types.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class UserTei extends TagExtraInfo implements TeiClasses {
    /**
     * The shared prefix keeps these names apart from other tags' variables such as virusscan_ or
     * whitelist_ ones. Changing it renames every variable that pages refer to.
     */
    private static final String nameBase = "user_";
    /**
     * Package-private, so a handler in this package can set its attributes with the same string
     * the translator declares; for example, ID resolves to user_id.
     */
    static final String ID = nameBase + "id";
    static final String LINK_DELETE = nameBase + "linkdelete";
    static final String LINK_EDIT = nameBase + "linkedit";
    static final String LINK_UPDATE = nameBase + "linkupdate";
    static final String USERNAME = nameBase + "username";
    static final String PASSWORD = nameBase + "password";
    static final String DISKQUOTA = nameBase + "diskquota";
    static final String DISKUSAGE = nameBase + "diskusage";
    static final String LASTLOGIN = nameBase + "lastlogindate";
    static final String IS_NEW = nameBase + "isnew";
    static final String IS_MANAGER = nameBase + "ismanager";
    static final String IS_ADMIN = nameBase + "isadmin";
    static final String CLASSID = nameBase + "classid";
    static final String CLASSNAME = nameBase + "classname";
    static final String FIRST = nameBase + "first";
    static final String MIDDLE = nameBase + "middle";
    static final String LAST = nameBase + "last";

    /**
     * Each entry sets declare to true, so the JSP translator declares a Java variable of the named
     * class. NESTED scope makes that variable visible only between the tag's start and end. The
     * class given here must match the object stored under the name, or the generated cast fails.
     */
    private static VariableInfo vinfo[] = {
            new VariableInfo(UserTei.ID, "java.lang.Long", true, VariableInfo.NESTED),
            new VariableInfo(UserTei.LINK_DELETE, "java.lang.String", true, VariableInfo.NESTED),
            new VariableInfo(UserTei.LINK_EDIT, "java.lang.String", true, VariableInfo.NESTED),
            new VariableInfo(UserTei.LINK_UPDATE, "java.lang.String", true, VariableInfo.NESTED),
            new VariableInfo(UserTei.USERNAME, "java.lang.String", true, VariableInfo.NESTED),
            new VariableInfo(UserTei.FIRST, "java.lang.String", true, VariableInfo.NESTED),
            new VariableInfo(UserTei.MIDDLE, "java.lang.String", true, VariableInfo.NESTED),
            new VariableInfo(UserTei.LAST, "java.lang.String", true, VariableInfo.NESTED),
            new VariableInfo(UserTei.DISKQUOTA, "java.lang.Long", true, VariableInfo.NESTED),
            new VariableInfo(UserTei.DISKUSAGE, "java.lang.Long", true, VariableInfo.NESTED),
            new VariableInfo(UserTei.LASTLOGIN, "java.util.Date", true, VariableInfo.NESTED),
            new VariableInfo(UserTei.PASSWORD, "java.lang.String", true, VariableInfo.NESTED),
            new VariableInfo(UserTei.CLASSID, "java.lang.Long", true, VariableInfo.NESTED),
            new VariableInfo(UserTei.CLASSNAME, "java.lang.String", true, VariableInfo.NESTED),
            new VariableInfo(UserTei.IS_NEW, "java.lang.Boolean", true, VariableInfo.NESTED),
            new VariableInfo(UserTei.IS_MANAGER, "java.lang.Boolean", true, VariableInfo.NESTED),
            new VariableInfo(UserTei.IS_ADMIN, "java.lang.Boolean", true, VariableInfo.NESTED)
        };

    /**
     * Returns the same fixed list whatever attributes the tag carries, since data is never
     * consulted.
     */
    public VariableInfo[] getVariableInfo(TagData data) {
        return vinfo;
    }
}
