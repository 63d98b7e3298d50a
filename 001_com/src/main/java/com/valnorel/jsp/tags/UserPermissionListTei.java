/*
 * Declares the three userpermissionlist_ variables that UserPermissionListTag sets for each row: a
 * String id, a String description and a Boolean enabled flag. It also holds the constants the tag
 * writes under.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class UserPermissionListTei extends TagExtraInfo implements TeiClasses
{
  private static VariableInfo[] vinfo = {
    new VariableInfo("userpermissionlist_id", CL_STRING, true, VariableInfo.NESTED)
  , new VariableInfo("userpermissionlist_description", CL_STRING, true, VariableInfo.NESTED)
  , new VariableInfo("userpermissionlist_isenabled", CL_BOOLEAN, true, VariableInfo.NESTED)
  };

  static final String ISENABLED = "userpermissionlist_isenabled";
  static final String ID = "userpermissionlist_id";
  static final String DESCRIPTION = "userpermissionlist_description";

  private static final String nameBase = "userpermissionlist_";

  /**
   * Returns the shared static table, and TagData plays no part.
   */
  public VariableInfo[]getVariableInfo(TagData td)
    {
    return vinfo;
    }
}
