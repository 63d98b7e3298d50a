/*
 * Declares to the JSP container the scripting variables that ContactFolderTag fills in, with their
 * names and Java types, so the tag body can use them directly. Each name is "contactfolder_" plus
 * a suffix; for example, ID becomes "contactfolder_id". The tag has to store a value of the listed
 * type under each name.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ContactFolderTei extends TagExtraInfo implements TeiClasses
{
    /**
     * All entries are new variables with NESTED scope, usable only inside the tag body. The three
     * permission flags and the base flag are Boolean, the id is Long, and the rest are String.
     */
    static VariableInfo vinfo[] = {
            new VariableInfo(ContactFolderTei.ID,Long.class.getName(),			true,VariableInfo.NESTED),
            new VariableInfo(ContactFolderTei.LINK_FOLDER,String.class.getName(),		true,VariableInfo.NESTED), 
            new VariableInfo(ContactFolderTei.LINK_COMPOSE,String.class.getName(),		true,VariableInfo.NESTED),
            new VariableInfo(ContactFolderTei.LINK_DELETE_SELECTED,String.class.getName(),true,VariableInfo.NESTED),
            new VariableInfo(ContactFolderTei.LINK_COPY_SELECTED,String.class.getName(),true,VariableInfo.NESTED),
            new VariableInfo(ContactFolderTei.LINK_MOVE_SELECTED,String.class.getName(),true,VariableInfo.NESTED),
            new VariableInfo(ContactFolderTei.LINK_IMPORT_OUTLOOK,String.class.getName(),true,VariableInfo.NESTED),            
            new VariableInfo(ContactFolderTei.CURRENT_FILTER,String.class.getName(),	true,VariableInfo.NESTED),
            new VariableInfo(ContactFolderTei.CAN_WRITE,Boolean.class.getName(),			true,VariableInfo.NESTED),
            new VariableInfo(ContactFolderTei.CAN_DELETE,Boolean.class.getName(),		true,VariableInfo.NESTED),
            new VariableInfo(ContactFolderTei.CAN_CREATE,Boolean.class.getName(),		true,VariableInfo.NESTED),
            new VariableInfo(ContactFolderTei.IS_BASE,Boolean.class.getName(),			true,VariableInfo.NESTED),
            new VariableInfo(ContactFolderTei.NAME,String.class.getName(),	true,VariableInfo.NESTED),
            new VariableInfo(ContactFolderTei.PATHNAME,String.class.getName(),	true,VariableInfo.NESTED)
    };
    
    public VariableInfo[] getVariableInfo(TagData td) {
        return vinfo;
    }
    
    /**
     * These constants follow vinfo in the source, but they are compile-time constants built from
     * the constant nameBase, so vinfo is built with their full values.
     */
    static final String CURRENT_FILTER = ContactFolderTei.nameBase+"currentfilter";
    static final String LINK_IMPORT_OUTLOOK = ContactFolderTei.nameBase+"linkimportoutlook";
    static final String LINK_MOVE_SELECTED = ContactFolderTei.nameBase+"linkmoveselected";
    static final String LINK_COPY_SELECTED = ContactFolderTei.nameBase+"linkcopyselected";
    static final String LINK_DELETE_SELECTED = ContactFolderTei.nameBase+"linkdeleteselected";
    /**
     * The compose link is exposed as "contactfolder_linknewcontact" and the view link as
     * "contactfolder_linkview"; these are the names pages must use.
     */
    static final String LINK_COMPOSE = ContactFolderTei.nameBase+"linknewcontact";
    static final String LINK_FOLDER = ContactFolderTei.nameBase+"linkview";
    static final String PATHNAME = ContactFolderTei.nameBase+"pathname";
    static final String NAME = ContactFolderTei.nameBase+"name";
    static final String IS_BASE = ContactFolderTei.nameBase+"isbase";
    static final String CAN_CREATE = ContactFolderTei.nameBase+"cancreate";
    static final String CAN_DELETE = ContactFolderTei.nameBase+"candelete";
    static final String CAN_WRITE = ContactFolderTei.nameBase+"canwrite";
    static final String ID = ContactFolderTei.nameBase+"id";

    /**
     * Changing the prefix renames every variable, and pages that use the old names stop finding
     * them.
     */
    private static final String nameBase = "contactfolder_";
}
