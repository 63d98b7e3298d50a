/*
 * Declares the six Integer timetool_ variables that TimeToolTag fills, each nested so it exists
 * only inside the tag body, and supplies the attribute-name constants the tag writes under.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class TimeToolTei extends TagExtraInfo implements TeiClasses
{
  private static final VariableInfo[] vinfo = {
    new VariableInfo("timetool_hours", CL_INTEGER, true, VariableInfo.NESTED)
  , new VariableInfo("timetool_minutes", CL_INTEGER, true, VariableInfo.NESTED)
  , new VariableInfo("timetool_seconds", CL_INTEGER, true, VariableInfo.NESTED)

  , new VariableInfo("timetool_month", CL_INTEGER, true, VariableInfo.NESTED)
  , new VariableInfo("timetool_year", CL_INTEGER, true, VariableInfo.NESTED)
  , new VariableInfo("timetool_weekday", CL_INTEGER, true, VariableInfo.NESTED)
  };

  /**
   * Each constant must match its table entry exactly, since the tag stores its values under these
   * names.
   */
  static final String VI_WEEKDAY = "timetool_weekday";
  static final String VI_YEAR = "timetool_year";
  static final String VI_MONTH = "timetool_month";
  
  
  static final String VI_SECONDS = "timetool_seconds";
  static final String VI_MINUTES = "timetool_minutes";
  static final String VI_HOURS = "timetool_hours";

  final static String nameBase = "timetool_";

  /**
   * TagData is not consulted, and the same array is returned every time.
   */
  public VariableInfo[]getVariableInfo(TagData td)
    {
    return vinfo;
    }
}
