/*
 * Declares three mailaliasgroup_ page variables, each visible only inside the tag body (NESTED).
 * The page casts each attribute to the class named here, so each type must match what is stored,
 * and the same array is returned for any TagData.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class MailAliasGroupTei
  extends TagExtraInfo
  implements TeiClasses
{
  private static VariableInfo[] vinfo = { new VariableInfo("mailaliasgroup_id", "java.lang.Long", true, 0), new VariableInfo("mailaliasgroup_linkcreate", "java.lang.String", true, 0), new VariableInfo("mailaliasgroup_linkdeleteselected", "java.lang.String", true, 0) };
  static final String VI_LINKDELETESELECTED = "mailaliasgroup_linkdeleteselected";
  static final String VI_LINKCREATE = "mailaliasgroup_linkcreate";
  static final String VI_ID = "mailaliasgroup_id";
  
  public VariableInfo[] getVariableInfo(TagData data)
  {
    return vinfo;
  }
  
  private static final String nameBase = "mailaliasgroup_";
}
