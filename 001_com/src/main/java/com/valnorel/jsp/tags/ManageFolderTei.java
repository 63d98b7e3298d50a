/*
 * Declares the fourteen nested variables that ManageFolderTag sets: the folder name, share owner
 * and original name as Strings, four Boolean flags for the new, linked, shared and shareable
 * states, and seven String action links. ManageFolderTag writes each value under the same
 * constant, so renaming a constant here renames the page variable in every view using the tag.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * This class exposes custom variables to the page with useful data.
 */
public class ManageFolderTei extends TagExtraInfo implements TeiClasses {

  /**
   * Prefix shared by every variable name, keeping them distinct from the variables of other tags
   * on the same page.
   */
  private static final String nameBase = "managefolder_";

  static final String VI_IS_NEW = nameBase + "isnew";
  static final String VI_LINK_VIEW = nameBase + "linkview";
  static final String VI_LINK_MANAGE = nameBase + "linkmanage";
  static final String VI_LINK_ADDSHARE = nameBase + "linkaddshare";
  static final String VI_LINK_UPDATE = nameBase + "linkupdate";
  static final String VI_LINK_DELETE = nameBase + "linkdelete";
  static final String VI_LINK_NEW = nameBase + "linknew";
  static final String VI_LINK_GROUP = nameBase + "linkgroup";
  /**
   * The constant name and its value differ: the page sees managefolder_originalname, filled with
   * the link's original name or with an empty string.
   */
  static final String VI_SHARENAME = nameBase + "originalname";
  /**
   * Holds the owner key of a linked folder, and an empty string when the folder is not linked.
   */
  static final String VI_SHAREOWNER = nameBase + "owner";
  static final String VI_IS_SHARED = nameBase + "isshared";
  static final String VI_IS_LINKED = nameBase + "islinked";
  /**
   * True only for owned contact folders and for other shareable nodes that are not links; file
   * folders are never shareable.
   */
  static final String VI_CAN_SHARE = nameBase + "canshare";
  static final String VI_NAME = nameBase + "name";

  /**
   * Every entry uses declare true and NESTED scope, so each variable is visible only inside the
   * tag body.
   */
  private static final VariableInfo[] vinfo = {
                                              new VariableInfo(
      VI_NAME, "java.lang.String", true, VariableInfo.NESTED),
                                              new VariableInfo(
      VI_SHAREOWNER, "java.lang.String", true, VariableInfo.NESTED),
                                              new VariableInfo(
      VI_SHARENAME, "java.lang.String", true, VariableInfo.NESTED),
                                              new VariableInfo(
      VI_IS_NEW, "java.lang.Boolean", true, VariableInfo.NESTED),
                                              new VariableInfo(
      VI_IS_LINKED, "java.lang.Boolean", true, VariableInfo.NESTED),
                                              new VariableInfo(
      VI_IS_SHARED, "java.lang.Boolean", true, VariableInfo.NESTED),
                                              new VariableInfo(
      VI_CAN_SHARE, "java.lang.Boolean", true, VariableInfo.NESTED),
                                              new VariableInfo(
      VI_LINK_DELETE, "java.lang.String", true, VariableInfo.NESTED),
                                              new VariableInfo(
      VI_LINK_UPDATE, "java.lang.String", true, VariableInfo.NESTED),
                                              new VariableInfo(
      VI_LINK_ADDSHARE, "java.lang.String", true, VariableInfo.NESTED),
                                              new VariableInfo(
      VI_LINK_GROUP, "java.lang.String", true, VariableInfo.NESTED),
                                              new VariableInfo(
      VI_LINK_NEW, "java.lang.String", true, VariableInfo.NESTED),
                                              new VariableInfo(
      VI_LINK_MANAGE, "java.lang.String", true, VariableInfo.NESTED),
                                              new VariableInfo(
       VI_LINK_VIEW, "java.lang.String", true, VariableInfo.NESTED),
  };

  public VariableInfo[] getVariableInfo(TagData data) {
    return vinfo;
  }
}
