/*
 * Declares the two String variables usertypelist_id and usertypelist_name that UserClassListTag
 * sets on each pass, plus the constants the tag uses as attribute names.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class UserClassListTei extends TagExtraInfo implements TeiClasses
{
  private static VariableInfo[] vinfo = {
    new VariableInfo("usertypelist_id", CL_STRING, true, VariableInfo.NESTED)
  , new VariableInfo("usertypelist_name", CL_STRING, true, VariableInfo.NESTED)
  };

  static final String ID  = "usertypelist_id";
  static final String NAME = "usertypelist_name";

  private static final String nameBase = "usertypelist_";

  /**
   * Returns the shared static table regardless of TagData.
   */
  public VariableInfo[]getVariableInfo(TagData td)
    {
    return vinfo;
    }
}
