/*
 * Declares for the JSP container one nested String scripting variable,
 * calendareventcompose_linkupdate, which it fills from the page attribute of that name.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class CalendarEventComposeTei extends TagExtraInfo implements TeiClasses {
  final static String VI_LINK_UPDATE = "calendareventcompose_linkupdate";

  /**
   * NESTED limits the variable to the tag body.
   */
  private static final VariableInfo[] vinfo = { new VariableInfo(VI_LINK_UPDATE,
                "java.lang.String", true, VariableInfo.NESTED) };

  public VariableInfo[] getVariableInfo(TagData tagData) {
    return vinfo;
  }
}
