/*
 * Declares nine NESTED variables for paging through blocks of items. Start index, end index, total
 * and current block size are Integer; the previous, next and resize links are String; the
 * has-previous and has-next flags are Boolean.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Unlike the other declaration classes here, its names are public and carry no prefix, and it does
 * not implement TeiClasses.
 */
public class EmailBlockNavTei extends TagExtraInfo {

  public static final String CURRENTBLOCKSIZE = "currentblocksize";
  public static final String LINKRESIZEBLOCK = "linkresizeblock";
  public static final String HASPREVBLOCK = "hasprevblock";
  public static final String HASNEXTBLOCK = "hasnextblock";
  public static final String LINKNEXTBLOCK = "linknextblock";
  public static final String LINKPREVBLOCK = "linkprevblock";
  public static final String TOTAL = "total";
  public static final String ENDINDEX = "endindex";
  public static final String STARTINDEX = "startindex";



  /**
   * A new array is built on each call, so every caller gets fresh VariableInfo objects.
   */
  public VariableInfo[] getVariableInfo(TagData data) {
    return new VariableInfo[] {
        new VariableInfo(STARTINDEX, "java.lang.Integer",
          true, VariableInfo.NESTED),
        new VariableInfo(ENDINDEX, "java.lang.Integer",
          true, VariableInfo.NESTED),
        new VariableInfo(TOTAL, "java.lang.Integer",
          true, VariableInfo.NESTED),
        new VariableInfo(LINKPREVBLOCK, "java.lang.String",
          true, VariableInfo.NESTED),
        new VariableInfo(LINKNEXTBLOCK, "java.lang.String",
          true, VariableInfo.NESTED),
        new VariableInfo(HASNEXTBLOCK, "java.lang.Boolean",
          true, VariableInfo.NESTED),
        new VariableInfo(HASPREVBLOCK, "java.lang.Boolean",
          true, VariableInfo.NESTED),
        new VariableInfo(LINKRESIZEBLOCK, "java.lang.String",
              true, VariableInfo.NESTED),
        new VariableInfo(CURRENTBLOCKSIZE, "java.lang.Integer",
              true, VariableInfo.NESTED)
    };
  }
}
