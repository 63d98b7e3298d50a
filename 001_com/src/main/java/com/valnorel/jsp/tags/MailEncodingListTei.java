/*
 * Declares the two String variables that MailEncodingListTag sets before each pass, NESTED so they
 * exist only inside its body. getVariableInfo returns the same array for any TagData.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class MailEncodingListTei
  extends TagExtraInfo
{
  private static VariableInfo[] vinfo = { new VariableInfo("mailencodinglist_description", "java.lang.String", true, 0), new VariableInfo("mailencodinglist_name", "java.lang.String", true, 0) };
  static final String NAME = "mailencodinglist_name";
  static final String DESCRIPTION = "mailencodinglist_description";
  
  public VariableInfo[] getVariableInfo(TagData data)
  {
    return vinfo;
  }
  
  private static final String nameBase = "mailencodinglist_";
}
