/*
 * Declares the twelve share_ scripting variables for the body of the tag this TagExtraInfo
 * describes, and gives package code the same names as constants. The container calls
 * getVariableInfo and declares each table entry as a nested variable. At request time a tag
 * handler must store page attributes under exactly these names for the variables to receive
 * values. The table and the constants spell each name separately, so renaming a variable means
 * changing both places.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ShareTei extends TagExtraInfo implements TeiClasses
{
  /**
   * Each entry is declared (true) with NESTED scope, so the variable exists only between the tag's
   * start and end. The type strings come from TeiClasses: four String names and links, the String
   * access password, six Boolean flags and the String share_usersol.
   */
  private static VariableInfo[] vinfo = {
    new VariableInfo("share_name",                  CL_STRING,              true, VariableInfo.NESTED)
  , new VariableInfo("share_linkdelete",            CL_STRING,              true, VariableInfo.NESTED)
  , new VariableInfo("share_linkupdate",            CL_STRING,              true, VariableInfo.NESTED)
  , new VariableInfo("share_linkview",              CL_STRING,              true, VariableInfo.NESTED)

  , new VariableInfo("share_accesspassword",        CL_STRING,              true, VariableInfo.NESTED)
  , new VariableInfo("share_isaccessall",           CL_BOOLEAN,             true, VariableInfo.NESTED)
  , new VariableInfo("share_isaccesspublic",        CL_BOOLEAN,             true, VariableInfo.NESTED)
  , new VariableInfo("share_isaccesspublicallowed", CL_BOOLEAN,             true, VariableInfo.NESTED)
  , new VariableInfo("share_isaccesspassword",      CL_BOOLEAN,             true, VariableInfo.NESTED)
  , new VariableInfo("share_isaccessusers",         CL_BOOLEAN,             true, VariableInfo.NESTED)
  , new VariableInfo("share_isnew",                 CL_BOOLEAN,             true, VariableInfo.NESTED)

  , new VariableInfo("share_usersol",               CL_STRING,              true, VariableInfo.NESTED)
  };

/* Variable names */
  static final String VI_USERS_OL                 = "share_usersol";
  static final String VI_IS_NEW                   = "share_isnew";
  static final String VI_ACCESS_PASSWORD          = "share_accesspassword";
  static final String VI_IS_ACCESS_USERS          = "share_isaccessusers";
  static final String VI_IS_ACCESS_PASSWORD       = "share_isaccesspassword";
  static final String VI_IS_ACCESS_PUBLIC_ALLOWED = "share_isaccesspublicallowed";
  static final String VI_IS_ACCESS_PUBLIC         = "share_isaccesspublic";
  static final String VI_IS_ACCESS_ALL            = "share_isaccessall";
  static final String VI_LINK_UPDATE              = "share_linkupdate";
  static final String VI_LINK_DELETE              = "share_linkdelete";
  static final String VI_LINK_VIEW                = "share_linkview";
  static final String VI_NAME                     = "share_name";

  private static final String nameBase = "share_";

  /**
   * Ignores the TagData and returns the same static array on every call.
   */
  public VariableInfo[]getVariableInfo(TagData td)
    {
    return vinfo;
    }
}
