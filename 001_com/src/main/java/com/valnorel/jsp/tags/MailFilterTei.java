package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * This class describes the variables to insert into the view and tells the
 * container where to put them.
 */
public class MailFilterTei
    extends TagExtraInfo implements TeiClasses {

  /**
   * Common prefix used by all variable names.
   */
  private static final String nameBase = "mailfilter_";

  /** Link to move filter down */
  static final String VI_LINKMOVEDOWN = nameBase + "linkmovedown";

  /** Link to move filter up */
  static final String VI_LINKMOVEUP = nameBase + "linkmoveup";

  /** link to create a new filter match */
  static final String VI_LINKCREATEMATCH = nameBase + "linkcreatematch";

  /** link to update the current filter */
  static final String VI_LINKUPDATE = nameBase + "linkupdate";

  /** link to delete the current filter */
  static final String VI_LINKDELETE = nameBase + "linkdelete";

  /** link to create a new filter */
  static final String VI_LINKCREATE = nameBase + "linkcreate";

  /** link to edit the currente filter */
  static final String VI_LINKEDIT = nameBase + "linkedit";

  /**
   * the boolean behind this variable is the filter's stop flag
   */
  static final String VI_STOP = nameBase + "stop";

  /**
   * rule name
   */
  static final String VI_NAME = nameBase + "name";

  /**
   * the integer behind this variable is the filter's priority
   */
  static final String VI_PRIORITY = nameBase + "priority";

  /**
   * assign a boolean value to this property to indicate if the filter is
   * newly created.
   */
  static final String VI_IS_NEW = nameBase + "isnew";

  /**
   * The value of this variable is the filter's id; 0 for a new filter.
   */
  static final String VI_ID = nameBase + "id";

  /**
   * Array describing the variables to insert into the view.
   */
  private static VariableInfo[] vinfo = {
                                        new VariableInfo(
      VI_ID,
      "java.lang.Long",
      true,
      VariableInfo.NESTED)
                                        ,
                                        new VariableInfo(
      VI_PRIORITY,
      "java.lang.Integer",
      true,
      VariableInfo.NESTED)
                                        ,
                                        new VariableInfo(
      VI_STOP,
      "java.lang.Boolean",
      true,
      VariableInfo.NESTED)
                                        ,
                                        new VariableInfo(
      VI_NAME,
      "java.lang.String",
      true,
      VariableInfo.NESTED)
                                        ,
                                        new VariableInfo(
      VI_IS_NEW,
      "java.lang.Boolean",
      true,
      VariableInfo.NESTED)
                                        ,
                                        new VariableInfo(
      VI_LINKEDIT,
      "java.lang.String",
      true,
      VariableInfo.NESTED)
                                        ,
                                        new VariableInfo(
      VI_LINKCREATE,
      "java.lang.String",
      true,
      VariableInfo.NESTED)
                                        ,
                                        new VariableInfo(
      VI_LINKDELETE,
      "java.lang.String",
      true,
      VariableInfo.NESTED)
                                        ,
                                        new VariableInfo(
      VI_LINKUPDATE,
      "java.lang.String",
      true,
      VariableInfo.NESTED)
                                        ,
                                        new VariableInfo(
      VI_LINKCREATEMATCH,
      "java.lang.String",
      true,
      VariableInfo.NESTED)
                                        ,
                                        new VariableInfo(
      VI_LINKMOVEDOWN,
      "java.lang.String",
      true,
      VariableInfo.NESTED)
                                        ,
                                        new VariableInfo(
      VI_LINKMOVEUP,
      "java.lang.String",
      true,
      VariableInfo.NESTED)};

  /**
   * Each declared class must match the object MailFilterTag stores: Long for the id, Integer for
   * the priority, Boolean for stop and isnew, and String for the name and every link. All are
   * declared by the page and NESTED, so they exist only inside the tag body.
   */
  public VariableInfo[] getVariableInfo(TagData data) {
    // The same static array serves every tag use and every TagData, so it must not be altered.
    // Renaming a constant above changes the variable name that pages must use.
    return (vinfo);
  }
}
