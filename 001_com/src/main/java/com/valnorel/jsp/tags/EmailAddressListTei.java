/*
 * Declares the one Integer variable, NESTED in scope, through which EmailAddressListTag exposes
 * the zero-based position of the current address; getVariableInfo returns the same static array
 * whatever the tag data.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class EmailAddressListTei extends TagExtraInfo implements TeiClasses {

  private static VariableInfo[] vinfo = {
      new VariableInfo(
              EmailAddressListTei.ATTR_ITERATION_COUNTER,
              "java.lang.Integer",
              true,
              VariableInfo.NESTED)
      };

  static final String ATTR_ITERATION_COUNTER = "emailaddresslist_iterationcounter";

  private static final String nameBase = "emailaddresslist_";

  @Override
  public VariableInfo[] getVariableInfo(TagData data) {
    return vinfo;
  }


}
