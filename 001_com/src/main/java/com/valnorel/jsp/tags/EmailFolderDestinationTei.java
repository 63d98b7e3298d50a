/*
 * Declares the two NESTED variables EmailFolderDestinationTag sets, the folder id as Long and its
 * name as String; getVariableInfo returns the same static array whatever the tag data.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class EmailFolderDestinationTei extends TagExtraInfo implements TeiClasses  {
  private static VariableInfo[] vinfo = {new VariableInfo(EmailFolderDestinationTei.ID,
        "java.lang.Long",
        true, VariableInfo.NESTED),
          new VariableInfo(EmailFolderDestinationTei.NAME, "java.lang.String",
          true, VariableInfo.NESTED)};

  static final String NAME = "emailfolderdestination_foldername";
  static final String ID = "emailfolderdestination_folderid";

  public VariableInfo[] getVariableInfo(TagData data) {
    return vinfo;
  }
}
