/*
 * Declares the six userclass_ nested variables that UserClassTag fills: a Boolean new flag, a Long
 * id, and String name and links. It also holds matching name constants for the tag's setAttribute
 * calls.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class UserClassTei extends TagExtraInfo implements TeiClasses
{
  private static final VariableInfo[] vinfo = {
    new VariableInfo("userclass_isnew", CL_BOOLEAN, true, VariableInfo.NESTED)
  , new VariableInfo("userclass_id", CL_LONG, true, VariableInfo.NESTED)
  , new VariableInfo("userclass_name", CL_STRING, true, VariableInfo.NESTED)
  , new VariableInfo("userclass_linkedit", CL_STRING, true, VariableInfo.NESTED)
  , new VariableInfo("userclass_linkdelete", CL_STRING, true, VariableInfo.NESTED)
  , new VariableInfo("userclass_linkupdate", CL_STRING, true, VariableInfo.NESTED)
  };

  /**
   * Each constant must equal its table entry, since the tag stores values under the constant while
   * the container declares the variable under the table name.
   */
  static final String VI_LINK_UPDATE = "userclass_linkupdate";
  static final String VI_LINK_DELETE = "userclass_linkdelete";
  static final String VI_LINK_EDIT = "userclass_linkedit";
  static final String VI_NAME = "userclass_name";
  static final String VI_ISNEW = "userclass_isnew";
  static final String VI_ID = "userclass_id";

  static final String nameBase = "userclass_";

  /**
   * Returns the same array on every call and ignores TagData.
   */
  public VariableInfo[]getVariableInfo(TagData td)
    {
    return vinfo;
    }
}
