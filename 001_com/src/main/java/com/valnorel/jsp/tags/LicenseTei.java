/*
 * Declares to the JSP translator the nine license_ scripting variables that LicenseTag stores in
 * page scope. Each is declared anew (true) with NESTED scope (0), so it exists only inside the
 * tag's body.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class LicenseTei
  extends TagExtraInfo
  implements TeiClasses
{
  /**
   * The page casts each attribute to the class named here, so every entry must match what
   * LicenseTag stores under that name; for example, license_maxusers must stay an Integer.
   */
  private static VariableInfo[] vinfo = { new VariableInfo("license_maxusers", "java.lang.Integer", true, 0), new VariableInfo("license_requiredusers", "java.lang.Integer", true, 0), new VariableInfo("license_expirydate", "java.util.Date", true, 0), new VariableInfo("license_upgradedate", "java.util.Date", true, 0), new VariableInfo("license_licensee", "java.lang.String", true, 0), new VariableInfo("license_id", "java.lang.String", true, 0), new VariableInfo("license_linkupload", "java.lang.String", true, 0), new VariableInfo("license_linkdoupload", "java.lang.String", true, 0), new VariableInfo("license_isconcurrent", "java.lang.Boolean", true, 0) };
  static final String IS_CONCURRENT = "license_isconcurrent";
  static final String LINK_DO_UPLOAD = "license_linkdoupload";
  static final String LINK_UPLOAD = "license_linkupload";
  static final String ID = "license_id";
  static final String LICENSEE = "license_licensee";
  static final String UPGRADE = "license_upgradedate";
  static final String EXPIRY = "license_expirydate";
  static final String REQUIREDUSERS = "license_requiredusers";
  static final String MAXUSERS = "license_maxusers";
  
  /**
   * TagData is ignored, and every call returns the same shared array.
   */
  public VariableInfo[] getVariableInfo(TagData data)
  {
    return vinfo;
  }
  
  private static final String nameBase = "license_";
}
