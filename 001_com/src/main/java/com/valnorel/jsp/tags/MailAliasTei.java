/*
 * Declares the seven mailalias_ variables that MailAliasTag stores, each declared anew with NESTED
 * scope so it exists only within the tag body.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class MailAliasTei
  extends TagExtraInfo
  implements TeiClasses
{
  /**
   * The page casts each attribute to the class named here, so mailalias_id must stay a Long and
   * mailalias_isnew a Boolean to match MailAliasTag.
   */
  private static VariableInfo[] vinfo = { new VariableInfo("mailalias_id", "java.lang.Long", true, 0), new VariableInfo("mailalias_linkdelete", "java.lang.String", true, 0), new VariableInfo("mailalias_linkedit", "java.lang.String", true, 0), new VariableInfo("mailalias_linkupdate", "java.lang.String", true, 0), new VariableInfo("mailalias_username", "java.lang.String", true, 0), new VariableInfo("mailalias_alias", "java.lang.String", true, 0), new VariableInfo("mailalias_isnew", "java.lang.Boolean", true, 0) };
  static final String IS_NEW = "mailalias_isnew";
  static final String LINK_UPDATE = "mailalias_linkupdate";
  static final String LINK_EDIT = "mailalias_linkedit";
  static final String LINK_DELETE = "mailalias_linkdelete";
  static final String ALIAS = "mailalias_alias";
  static final String USERNAME = "mailalias_username";
  static final String ID = "mailalias_id";
  
  /**
   * TagData is ignored, and the one shared array is returned.
   */
  public VariableInfo[] getVariableInfo(TagData data)
  {
    return vinfo;
  }
  
  private static final String nameBase = "mailalias_";
}
