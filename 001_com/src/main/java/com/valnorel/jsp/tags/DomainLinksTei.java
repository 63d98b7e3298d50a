/*
 * Names the two String scripting variables DomainLinksTag stores, both NESTED so they exist only
 * inside the tag body. getVariableInfo returns this fixed list whatever the tag attributes are.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Provides metadata for the DomainLinksTag.
 */
public class DomainLinksTei extends TagExtraInfo implements TeiClasses
{
  private static VariableInfo[] vinfo =
  {
    new VariableInfo(DomainLinksTei.LINK_VIEW, "java.lang.String", true, VariableInfo.NESTED),
    new VariableInfo(DomainLinksTei.LINK_NEW, "java.lang.String", true, VariableInfo.NESTED),
  };


  static final String LINK_NEW = "domainlinks_linknew";
  /**
   * The page sees this variable as "domainlinks_linkviewbase", not under the constant's own name.
   */
  static final String LINK_VIEW = "domainlinks_linkviewbase";
  private static final String nameBase = "domainlinks_";

  public VariableInfo[] getVariableInfo(TagData data)
  {
    return vinfo;
  }
}
