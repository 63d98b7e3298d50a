/*
 * Declares the year list tag's single scripting variable, a String holding the year, available
 * from the start tag onward; its name is a compile-time constant.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class YearListTei extends TagExtraInfo {

  private static VariableInfo[] vinfo = new VariableInfo[] {
    new VariableInfo(YearListTei.VALUE, "java.lang.String", true, VariableInfo.AT_BEGIN)
  };
  static final String VALUE = YearListTei.nameBase + "value";

  private static final String nameBase = "yearlist_";

  public VariableInfo[] getVariableInfo(TagData data) {
    return vinfo;
  }

}
