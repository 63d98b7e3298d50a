/*
 * Declares to the JSP container the five scripting variables DirectFilesPathTag stores in the page
 * context. Each is NESTED, so it is visible only inside the tag body. getVariableInfo ignores the
 * tag data and returns the same static array every time.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class DirectFilesPathTei extends TagExtraInfo implements TeiClasses
{
  /**
   * Types must match what the tag stores: Boolean for the first, last and link flags, String for
   * the name and the link.
   */
  private static VariableInfo[] vinfo =
  {
    new VariableInfo(DirectFilesPathTei.LINK_VIEW, "java.lang.String", true, VariableInfo.NESTED),
    new VariableInfo(DirectFilesPathTei.NAME, "java.lang.String", true, VariableInfo.NESTED),
    new VariableInfo(DirectFilesPathTei.HASLINK, "java.lang.Boolean", true, VariableInfo.NESTED),
    new VariableInfo(DirectFilesPathTei.ISLAST, "java.lang.Boolean", true, VariableInfo.NESTED),
    new VariableInfo(DirectFilesPathTei.ISFIRST, "java.lang.Boolean", true, VariableInfo.NESTED),
  };
  static final String ISFIRST = "directfilespath_isfirst";
  static final String ISLAST = "directfilespath_islast";
  static final String HASLINK = "directfilespath_haslink";
  static final String NAME = "directfilespath_name";
  static final String LINK_VIEW = "directfilespath_linkview";
  private static final String nameBase = "directfilespath_";

  public VariableInfo[] getVariableInfo(TagData data)
  {
    return vinfo;
  }
}
