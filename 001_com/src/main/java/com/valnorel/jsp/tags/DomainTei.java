/*
 * Describes to the JSP container the seventeen scripting variables DomainTag places in the page
 * context, with the Java type each holds. Each is NESTED and declared as new, so it is visible
 * only inside the tag body. getVariableInfo ignores the tag data and returns the same static array
 * every time.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class DomainTei extends TagExtraInfo implements TeiClasses
{
  /**
   * Types must match the objects DomainTag stores: Long for id, quota and usage, Integer for the
   * user count, Boolean for the two flags, and String for the name, description and links. A
   * mismatch fails at a cast in the compiled page.
   */
  private static VariableInfo[] vinfo =
  {
    new VariableInfo(DomainTei.ID, "java.lang.Long", true, VariableInfo.NESTED),
    new VariableInfo(DomainTei.LINK_DELETE, "java.lang.String", true, VariableInfo.NESTED),
    new VariableInfo(DomainTei.LINK_EDIT, "java.lang.String", true, VariableInfo.NESTED),
    new VariableInfo(DomainTei.LINK_UPDATE, "java.lang.String", true, VariableInfo.NESTED),
    new VariableInfo(DomainTei.LINK_DELETE_SELECTED_COMMUNITIES, "java.lang.String", true, VariableInfo.NESTED),
    new VariableInfo(DomainTei.LINK_VIEW, "java.lang.String", true, VariableInfo.NESTED),
    new VariableInfo(DomainTei.LINK_BULKCREATE, "java.lang.String", true, VariableInfo.NESTED),
    new VariableInfo(DomainTei.LINK_NEW, "java.lang.String", true, VariableInfo.NESTED),
    new VariableInfo(DomainTei.NAME, "java.lang.String", true, VariableInfo.NESTED),
    new VariableInfo(DomainTei.DESCRIPTION, "java.lang.String", true, VariableInfo.NESTED),
    new VariableInfo(DomainTei.NUMUSERS, "java.lang.Integer", true, VariableInfo.NESTED),
    new VariableInfo(DomainTei.DISKQUOTA, "java.lang.Long", true, VariableInfo.NESTED),
    new VariableInfo(DomainTei.DISKUSAGE, "java.lang.Long", true, VariableInfo.NESTED),
    new VariableInfo(DomainTei.IS_NEW, "java.lang.Boolean", true, VariableInfo.NESTED),
    new VariableInfo(DomainTei.IS_DEFAULT, "java.lang.Boolean", true, VariableInfo.NESTED),
    new VariableInfo(DomainTei.LINK_NEW_USERCLASS, "java.lang.String", true, VariableInfo.NESTED),
    new VariableInfo(DomainTei.LINK_VIEW_USERCLASSES, "java.lang.String", true, VariableInfo.NESTED),
  };
  /**
   * Package-private so DomainTag uses the same names; the shared "domain_" start keeps them apart
   * from the variables of other tags.
   */
  static final String LINK_VIEW_USERCLASSES = "domain_linkviewuserclasses";
  static final String LINK_NEW_USERCLASS = "domain_linknewuserclass";
  static final String IS_DEFAULT = "domain_isdefault";
  static final String IS_NEW = "domain_isnew";
  static final String LINK_DELETE_SELECTED_COMMUNITIES = "domain_linkdeleteselectedcommunities";
  static final String LINK_BULKCREATE = "domain_linkbulkcreate";
  static final String LINK_UPDATE = "domain_linkupdate";
  static final String LINK_VIEW = "domain_linkview";
  static final String LINK_NEW = "domain_linknewdomain";
  static final String NUMUSERS = "domain_numusers";
  static final String DISKUSAGE = "domain_diskusage";
  static final String DISKQUOTA = "domain_diskquota";
  static final String DESCRIPTION = "domain_description";
  static final String NAME = "domain_name";
  static final String LINK_EDIT = "domain_linkedit";
  static final String LINK_DELETE = "domain_linkdelete";
  static final String ID = "domain_id";
  private static final String nameBase = "domain_";

  /**
   * Called by the container when the page is translated; the result does not depend on the
   * attributes given.
   */
  public VariableInfo[] getVariableInfo(TagData data)
  {
    return vinfo;
  }
}
