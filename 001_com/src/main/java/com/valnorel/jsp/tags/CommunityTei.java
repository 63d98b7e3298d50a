/*
 * Declares to the JSP container the scripting variables that CommunityTag puts into the page
 * context, giving each a name and a Java type so the tag body can use them directly. Every name is
 * "community_" plus a suffix; for example, ID becomes "community_id". The tag must store a value
 * of exactly the declared type (Long, Integer, String or Boolean) under each name.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class CommunityTei extends TagExtraInfo implements TeiClasses
{
    /**
     * Every entry is declared as a new variable with NESTED scope, so it exists only between the
     * tag's start and end. A name the tag sets but that is not listed here is reachable only
     * through pageContext, not as a scripting variable.
     */
    private static VariableInfo vinfo[] = {
            new VariableInfo(CommunityTei.ID,Long.class.getName(),			true,VariableInfo.NESTED),
            new VariableInfo(CommunityTei.LINK_DELETE,String.class.getName(),true,VariableInfo.NESTED), 
            new VariableInfo(CommunityTei.LINK_EDIT,String.class.getName(),	true,VariableInfo.NESTED),
            new VariableInfo(CommunityTei.LINK_EDIT_MANAGER,String.class.getName(),true,VariableInfo.NESTED),
            new VariableInfo(CommunityTei.LINK_NEW_USER,String.class.getName(),true,VariableInfo.NESTED),
            new VariableInfo(CommunityTei.LINK_NEW_COMMUNITY,String.class.getName(),true,VariableInfo.NESTED),
            new VariableInfo(CommunityTei.LINK_UPDATE_COMMUNITY,String.class.getName(),true,VariableInfo.NESTED),
            new VariableInfo(CommunityTei.LINK_DELETE_SELECTED_USERS,String.class.getName(),true,VariableInfo.NESTED),
            new VariableInfo(CommunityTei.LINK_MOVE_SELECTED_USERS,String.class.getName(),true,VariableInfo.NESTED),
            new VariableInfo(CommunityTei.LINK_DELETE_SELECTED_COMMUNITIES,String.class.getName(),true,VariableInfo.NESTED),
            new VariableInfo(CommunityTei.LINK_COMMUNITY,String.class.getName(),true,VariableInfo.NESTED),
            new VariableInfo(CommunityTei.COMMUNITYNAME,String.class.getName(),true,VariableInfo.NESTED),
            new VariableInfo(CommunityTei.COMMUNITYDESCRIPTION,String.class.getName(),true,VariableInfo.NESTED),
            new VariableInfo(CommunityTei.NUMUSERS,Integer.class.getName(),true,VariableInfo.NESTED),
            new VariableInfo(CommunityTei.MANAGER,String.class.getName(),true,VariableInfo.NESTED),
            new VariableInfo(CommunityTei.DISKQUOTA,Long.class.getName(),true,VariableInfo.NESTED),
            new VariableInfo(CommunityTei.DISKUSAGE,Long.class.getName(),true,VariableInfo.NESTED),
            new VariableInfo(CommunityTei.IS_NEW,Boolean.class.getName(),true,VariableInfo.NESTED),
            new VariableInfo(CommunityTei.IS_DEFAULT,Boolean.class.getName(),true,VariableInfo.NESTED)
    };
    
    /**
     * Returns the same static array for every use, whatever tag attributes td holds.
     */
    public VariableInfo[] getVariableInfo(TagData td) {
        return vinfo;
    }
    
    /**
     * These fields come after vinfo in the source, but they are compile-time constants built from
     * the constant nameBase. The compiler therefore inlines them, and vinfo is built with their
     * full names rather than null.
     */
    static final String IS_DEFAULT = CommunityTei.nameBase+"isdefault";
    static final String IS_NEW = CommunityTei.nameBase+"isnew";
    static final String LINK_DELETE_SELECTED_COMMUNITIES = CommunityTei.nameBase+"linkdeleteselectedcommunities";
    static final String LINK_MOVE_SELECTED_USERS = CommunityTei.nameBase+"linkmoveselectedusers";
    static final String LINK_DELETE_SELECTED_USERS = CommunityTei.nameBase+"linkdeleteselectedusers";
    /**
     * LINK_UPDATE_COMMUNITY maps to "community_linkupdate", and LINK_COMMUNITY below maps to
     * "community_linkview"; pages must use these shorter names.
     */
    static final String LINK_UPDATE_COMMUNITY=CommunityTei.nameBase+"linkupdate";
    static final String LINK_NEW_COMMUNITY=CommunityTei.nameBase+"linknewcommunity";
    static final String LINK_NEW_USER = CommunityTei.nameBase+"linknewuser";
    
    static final String LINK_EDIT_MANAGER=CommunityTei.nameBase+"linkeditmanager";
    static final String LINK_COMMUNITY = CommunityTei.nameBase+"linkview";
    
    static final String MANAGER = CommunityTei.nameBase+"manager";
    static final String NUMUSERS = CommunityTei.nameBase+"numusers";
    
    static final String DISKUSAGE = CommunityTei.nameBase+"diskusage";
    static final String DISKQUOTA = CommunityTei.nameBase+"diskquota";
    
    static final String COMMUNITYDESCRIPTION = CommunityTei.nameBase+ "description";
    static final String COMMUNITYNAME=CommunityTei.nameBase+"name";
    static final String LINK_EDIT = CommunityTei.nameBase+"linkedit";
    static final String LINK_DELETE = CommunityTei.nameBase+"linkdelete";
    static final String ID = CommunityTei.nameBase+"id"; 
    
    /**
     * Changing this prefix renames every variable at once, and any page that still refers to the
     * old names stops finding them.
     */
    private static final String nameBase = "community_";
}
