/*
 * Declares the four NESTED variables EmailComposeTag sets: is-reply and is-forward as Boolean, and
 * the send and save URLs as String. The constant names must match the attributes that tag stores,
 * and getVariableInfo returns the same static array whatever the tag data.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class EmailComposeTei extends TagExtraInfo implements TeiClasses {
  private static VariableInfo[] vinfo =
      new VariableInfo[] {

      new VariableInfo(EmailComposeTei.IS_REPLY, "java.lang.Boolean",
          true, VariableInfo.NESTED),
      new VariableInfo(EmailComposeTei.IS_FORWARD, "java.lang.Boolean",
          true, VariableInfo.NESTED),
      new VariableInfo(EmailComposeTei.LINK_SEND, "java.lang.String",
          true, VariableInfo.NESTED),
        new VariableInfo(EmailComposeTei.LINK_SAVE, "java.lang.String",
          true, VariableInfo.NESTED)
      };

  static final String LINK_SAVE = "emailcompose_linksave";
  static final String LINK_SEND = "emailcompose_linksend";
  static final String IS_FORWARD = "emailcompose_isforward";
  static final String IS_REPLY = "emailcompose_isreply";

  public VariableInfo[] getVariableInfo(TagData data) {
    return vinfo;
  }


}
