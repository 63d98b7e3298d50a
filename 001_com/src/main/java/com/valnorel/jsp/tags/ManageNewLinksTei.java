package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * This class describes the links exposed to the view by ManageNewLinksTag.
 */
public class ManageNewLinksTei extends TagExtraInfo implements TeiClasses {

  /**
   * Prefix of every variable name; the constants below are the exact names pages use.
   */
  private static final String nameBase = "managenewlinks_";

  /** pointer to wizard  */
  static final String VI_LINK_WIZARD2 = nameBase + "linkwizard2";
  /** pointer to wizard  */
  static final String VI_LINK_WIZARD1 = nameBase + "linkwizard1";
  /** link that can add existing folders */
  static final String VI_LINK_NEW_LINK = nameBase + "linknewlinkto";
  /** link that adds new folders */
  static final String VI_LINK_NEW = nameBase + "linknew";

  /**
   * Array describing the variables to be inserted into the page.
   */
  private static final VariableInfo[] vinfo =
  {
      new VariableInfo(
            VI_LINK_NEW,
            "java.lang.String",
            true,
            VariableInfo.NESTED	),
      new VariableInfo(
            VI_LINK_NEW_LINK,
            "java.lang.String",
            true,
            VariableInfo.NESTED	),
      new VariableInfo(
            VI_LINK_WIZARD1,
            "java.lang.String",
            true,
            VariableInfo.NESTED	),
      new VariableInfo(
            VI_LINK_WIZARD2,
            "java.lang.String",
            true,
            VariableInfo.NESTED	)
  };

  /**
   * This method makes the variables accessible to the view.
   */
  public VariableInfo[] getVariableInfo(TagData data) {
    // The same static array is returned for every use. All four are Strings that the page declares
    // and that are NESTED, matching the URLs ManageNewLinksTag stores.
    return vinfo;
  }

}
