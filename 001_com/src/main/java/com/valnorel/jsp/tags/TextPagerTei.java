/*
 * Declares the six textpager_ nested variables that TextPagerTag fills, plus the constants that
 * tag uses as attribute names, so the strings here and in the table must stay identical.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class TextPagerTei extends TagExtraInfo implements TeiClasses
{
  /**
   * Types match what TextPagerTag stores: Boolean flags, String text and links, and an Integer
   * length.
   */
  private static VariableInfo[] vinfo = {
    new VariableInfo("textpager_hasnext", CL_BOOLEAN, true, VariableInfo.NESTED)
  , new VariableInfo("textpager_hasprev", CL_BOOLEAN, true, VariableInfo.NESTED)
  , new VariableInfo("textpager_linknext", CL_STRING, true, VariableInfo.NESTED)
  , new VariableInfo("textpager_linkprev", CL_STRING, true, VariableInfo.NESTED)
  , new VariableInfo("textpager_text", CL_STRING, true, VariableInfo.NESTED)
  , new VariableInfo("textpager_totallength", CL_INTEGER, true, VariableInfo.NESTED)
  };

  static final String TOTAL_LENGTH = "textpager_totallength";
  static final String PAGE_STRING = "textpager_text";
  static final String LINK_PREV = "textpager_linkprev";
  static final String LINK_NEXT = "textpager_linknext";
  static final String HAS_PREV = "textpager_hasprev";
  static final String HAS_NEXT = "textpager_hasnext";

  private static final String nameBase = "textpager_";

  /**
   * Returns the same static table whatever TagData is passed.
   */
  @Override
public VariableInfo[]getVariableInfo(TagData td)
    {
    return vinfo;
    }
}
