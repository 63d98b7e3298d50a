/*
 * Declares two nested variables, a Boolean reply flag and a String post link, which
 * MessageBoardComposeTag sets as page attributes under these same names.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class MessageBoardComposeTei extends TagExtraInfo implements TeiClasses {

  private static final String nameBase = "messageboardcompose_";

  /** link to post a message */
  static final String LINK_POST = nameBase + "linkpost";
  /** the user is replying to a message */
  static final String IS_REPLY = nameBase + "isreply";

  /**
   * Both use declare true with NESTED scope, so they exist only within the tag body.
   */
  private static VariableInfo[] vinfo =
  {
    new VariableInfo(
      IS_REPLY,
      "java.lang.Boolean",
      true,
      VariableInfo.NESTED),
    new VariableInfo(
      LINK_POST,
      "java.lang.String",
      true,
      VariableInfo.NESTED)
  };

  public VariableInfo[] getVariableInfo(TagData data)
  {return vinfo;}
}
