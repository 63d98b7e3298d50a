/*
 * Declares the five NESTED variables that EmailAddressTag sets for each address: name, address and
 * view-contact link as String, and has-name and is-well-formed as Boolean. The constants give the
 * attribute names both classes share, and getVariableInfo returns the same static array whatever
 * the tag data.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class EmailAddressTei extends TagExtraInfo implements TeiClasses {
  /**
   * Each entry's class must match what EmailAddressTag stores, since the generated page code casts
   * the attribute to it.
   */
  private static final VariableInfo[] vinfo = {
      new VariableInfo(EmailAddressTei.VI_NAME, "java.lang.String", true,
          VariableInfo.NESTED),
      new VariableInfo(EmailAddressTei.VI_ADDRESS, "java.lang.String", true,
          VariableInfo.NESTED),
      new VariableInfo(EmailAddressTei.VI_HASNAME, "java.lang.Boolean", true,
          VariableInfo.NESTED),
      new VariableInfo(EmailAddressTei.VI_IS_WELL_FORMED, "java.lang.Boolean", true,
          VariableInfo.NESTED),
      new VariableInfo(EmailAddressTei.VI_LINK_VIEW_CONTACT, "java.lang.String", true,
      VariableInfo.NESTED)};


  static final String VI_LINK_VIEW_CONTACT = "emailaddress_linkviewcontact";
  static final String VI_HASNAME = "emailaddress_hasname";
  static final String VI_ADDRESS = "emailaddress_address";
  static final String VI_IS_WELL_FORMED = "emailaddress_iswellformed";
  static final String VI_NAME = "emailaddress_name";

  static final String nameBase = "emailaddress_";

  public VariableInfo[] getVariableInfo(TagData data) {
    return vinfo;
  }


}
