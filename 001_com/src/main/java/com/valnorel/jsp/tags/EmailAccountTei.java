/*
 * Declares to the JSP container the scripting variables an email-account tag exposes to its body.
 * There are fourteen entries: eleven typed String for account settings, links and a folder name,
 * and three typed Boolean for account flags. Every entry is NESTED, so the variables exist only
 * between the tag's start and end. Each name must match the page attribute the tag handler sets.
 * getVariableInfo ignores the TagData and hands back the same static array on every call.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class EmailAccountTei extends TagExtraInfo implements TeiClasses {


  /**
   * The true flag makes the container declare a new variable of the given class. The literal
   * "emailfolder_name" is the attribute EmailFolderTag sets, not an emailaccount_ name.
   */
  private static VariableInfo[] vinfo = {
      new VariableInfo(EmailAccountTei.VI_ID, "java.lang.String",
          true, VariableInfo.NESTED),
      new VariableInfo(EmailAccountTei.VI_USER_NAME, "java.lang.String",
          true, VariableInfo.NESTED),
      new VariableInfo(EmailAccountTei.VI_PASSWORD, "java.lang.String",
          true, VariableInfo.NESTED),
      new VariableInfo(EmailAccountTei.VI_SERVER_NAME, "java.lang.String",
          true, VariableInfo.NESTED),
      new VariableInfo(EmailAccountTei.VI_PORT, "java.lang.String",
          true, VariableInfo.NESTED),
      new VariableInfo(EmailAccountTei.VI_TO_FOLDER, "java.lang.String",
          true, VariableInfo.NESTED),
      new VariableInfo(EmailAccountTei.VI_IS_NEW, "java.lang.Boolean",
          true, VariableInfo.NESTED),
      new VariableInfo(EmailAccountTei.VI_LEAVE_ON_SERVER, "java.lang.Boolean",
          true, VariableInfo.NESTED),
      new VariableInfo(EmailAccountTei.VI_AS_DAEMON, "java.lang.Boolean",
          true, VariableInfo.NESTED),
      new VariableInfo(EmailAccountTei.VI_LINKEDIT, "java.lang.String",
          true, VariableInfo.NESTED),
      new VariableInfo(EmailAccountTei.VI_LINKDELETE, "java.lang.String",
          true, VariableInfo.NESTED),
      new VariableInfo(EmailAccountTei.VI_LINKCHECK, "java.lang.String",
          true, VariableInfo.NESTED),
      new VariableInfo("emailfolder_name",
          "java.lang.String", true, VariableInfo.NESTED),
      new VariableInfo(EmailAccountTei.VI_LINKPOST, "java.lang.String",
        true, VariableInfo.NESTED)};

  /**
   * These are compile-time constants, so vinfo above gets their values even though its initializer
   * comes first in the source.
   */
  static final String VI_LINKPOST = "emailaccount_linkpost";
  static final String VI_LINKCHECK = "emailaccount_linkcheck";
  static final String VI_LINKDELETE = "emailaccount_linkdelete";
  static final String VI_LINKEDIT = "emailaccount_linkedit";
  static final String VI_AS_DAEMON = "emailaccount_asDaemon";
  static final String VI_LEAVE_ON_SERVER = "emailaccount_leaveOnServer";
  static final String VI_TO_FOLDER = "emailaccount_toFolder";
  static final String VI_PORT = "emailaccount_port";
  static final String VI_SERVER_NAME = "emailaccount_serverName";
  static final String VI_PASSWORD = "emailaccount_password";
  static final String VI_USER_NAME = "emailaccount_userName";
  static final String VI_IS_NEW = "emailaccount_isnew";
  static final String VI_ID = "emailaccount_id";

  @Override
  public VariableInfo[] getVariableInfo(TagData data) {

    return vinfo;
  }


}
