/*
 * Declares the nine mailfilteraction_ variables that MailFilterActionTag stores, each declared
 * anew with NESTED scope so it is visible only inside the tag body.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class MailFilterActionTei
  extends TagExtraInfo
  implements TeiClasses
{
  /**
   * The page casts each attribute to the class listed here, so the types must track the tag. The
   * id is a Long, the action an Integer taken from the descriptor type, isnew a Boolean, and the
   * rest Strings.
   */
  private static VariableInfo[] vinfo = { new VariableInfo("mailfilteraction_id", "java.lang.Long", true, 0), new VariableInfo("mailfilteraction_action", "java.lang.Integer", true, 0), new VariableInfo("mailfilteraction_destination", "java.lang.String", true, 0), new VariableInfo("mailfilteraction_param1", "java.lang.String", true, 0), new VariableInfo("mailfilteraction_param2", "java.lang.String", true, 0), new VariableInfo("mailfilteraction_isnew", "java.lang.Boolean", true, 0), new VariableInfo("mailfilteraction_linkedit", "java.lang.String", true, 0), new VariableInfo("mailfilteraction_linkdelete", "java.lang.String", true, 0), new VariableInfo("mailfilteraction_linkupdate", "java.lang.String", true, 0) };
  static final String VI_LINKUPDATE = "mailfilteraction_linkupdate";
  static final String VI_LINKDELETE = "mailfilteraction_linkdelete";
  static final String VI_LINKEDIT = "mailfilteraction_linkedit";
  static final String VI_PARAM2 = "mailfilteraction_param2";
  static final String VI_PARAM1 = "mailfilteraction_param1";
  static final String VI_DESTINATION = "mailfilteraction_destination";
  static final String VI_ACTION = "mailfilteraction_action";
  static final String VI_IS_NEW = "mailfilteraction_isnew";
  static final String VI_ID = "mailfilteraction_id";
  
  /**
   * TagData is ignored, and the one static array is returned every time.
   */
  public VariableInfo[] getVariableInfo(TagData data)
  {
    return vinfo;
  }
  
  private static final String nameBase = "mailfilteraction_";
}
