/*
 * Describes to the JSP container the seven nested variables that MailFilterMatchTag sets: the
 * match id as Long, the match field as Integer, the match text as String, an is-new Boolean and
 * three String links. Each name carries the mailfiltermatch_ prefix, which keeps these variables
 * apart from those of the other filter tags on the same page.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class MailFilterMatchTei extends TagExtraInfo implements TeiClasses {

  private static final String nameBase = "mailfiltermatch_";

  static final String VI_LINKUPDATE = nameBase + "linkupdate";
  static final String VI_LINKDELETE = nameBase + "linkdelete";
  static final String VI_LINKEDIT = nameBase + "linkedit";

  /** matching option */
  static final String VI_MATCH_FIELD = nameBase + "matchfield";

  /** matching text */
  static final String VI_MATCH_TEXT = nameBase + "matchtext";

  /**
   * assign a boolean value to this property to indicate if the filter match
   * is newly created.
   */
  static final String VI_IS_NEW = nameBase + "isnew";

  /**
   * The value of this variable is the id of the filter match.
   */
  static final String VI_ID = nameBase + "id";

  /**
   * Every entry is declared with declare true and NESTED scope, so the variables exist only
   * between the tag's start and end, and the types given must match the objects the tag stores.
   */
  private static VariableInfo[] vinfo = {

    new VariableInfo(
      VI_ID,
      "java.lang.Long",
      true,
      VariableInfo.NESTED),

    new VariableInfo(
      VI_MATCH_FIELD,
      "java.lang.Integer",
      true,
      VariableInfo.NESTED),

    new VariableInfo(
      VI_MATCH_TEXT,
      "java.lang.String",
      true,
      VariableInfo.NESTED),

    new VariableInfo(
      VI_IS_NEW,
      "java.lang.Boolean",
      true,
      VariableInfo.NESTED),

    new VariableInfo(
      VI_LINKEDIT,
      "java.lang.String",
      true,
      VariableInfo.NESTED),

    new VariableInfo(
      VI_LINKDELETE,
      "java.lang.String",
      true,
      VariableInfo.NESTED),

    new VariableInfo(
      VI_LINKUPDATE,
      "java.lang.String",
      true,
      VariableInfo.NESTED)
  };

  public VariableInfo[] getVariableInfo(TagData data) {return vinfo;}
}
