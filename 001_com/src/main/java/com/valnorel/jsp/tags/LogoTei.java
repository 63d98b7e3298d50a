/*
 * Declares the three logo_ variables that LogoTag sets, NESTED so they are visible only in the tag
 * body. The String and Integer types must match what LogoTag stores, and getVariableInfo returns
 * the same array whatever TagData holds.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class LogoTei
  extends TagExtraInfo
  implements TeiClasses
{
  private static VariableInfo[] vinfo = { new VariableInfo("logo_url", "java.lang.String", true, 0), new VariableInfo("logo_width", "java.lang.Integer", true, 0), new VariableInfo("logo_height", "java.lang.Integer", true, 0) };
  static final String HEIGHT = "logo_height";
  static final String WIDTH = "logo_width";
  static final String URL = "logo_url";
  
  public VariableInfo[] getVariableInfo(TagData data)
  {
    return vinfo;
  }
  
  private static final String nameBase = "logo_";
}
