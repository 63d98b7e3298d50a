/*
 * Copies license details found in any scope under the Home_License attribute names into page-scope
 * variables named license_, and adds two home-servlet links for the license upload actions. The
 * maximum user count can be replaced by the static override fields, which every instance of this
 * tag reads and this class never writes. LicenseTei declares these variables to the page, so the
 * names and types stored here must match its table.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.HomeServlet;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;

import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class LicenseTag
  extends TagSupport
{
  /**
   * Shared by all instances and requests; it is published as a Boolean on each tag start.
   */
  public static boolean isConcurrent;
  public static int overridingMaxUsers;
  public static boolean overridingMaxUsersFlag;
  
  public int doStartTag()
    throws JspException
  {
    try
    {
      String licensee = (String)this.pageContext.findAttribute("Home_LicenseLicensee");
      String id = (String)this.pageContext.findAttribute("Home_LicenseID");
      // When overridingMaxUsersFlag is set, the static overridingMaxUsers wins; for example, flag
      // true and override 50 give license_maxusers 50 whatever Home_LicenseMaxUsers holds.
      Integer maxusers = overridingMaxUsersFlag ? new Integer(overridingMaxUsers) : (Integer)this.pageContext.findAttribute("Home_LicenseMaxUsers");
      Integer requiredUsers = (Integer)this.pageContext.findAttribute("Home_LicenseRequiredUsers");
      Date expiry = (Date)this.pageContext.findAttribute("Home_LicenseExpiryDate");
      Date upgrade = (Date)this.pageContext.findAttribute("Home_LicenseUpgradeDate");
      this.pageContext.setAttribute("license_expirydate", expiry);
      this.pageContext.setAttribute("license_upgradedate", upgrade);
      this.pageContext.setAttribute("license_licensee", licensee);
      this.pageContext.setAttribute("license_id", id);
      this.pageContext.setAttribute("license_maxusers", maxusers);
      this.pageContext.setAttribute("license_requiredusers", requiredUsers);
      this.pageContext.setAttribute("license_isconcurrent", new Boolean(isConcurrent));
      // Both links come from this one builder, and only Action is set again before the second URL
      // is built.
      ServletUrlBuilder urlBuilder = new WapUrlBuilder(this, this.pageContext);
      urlBuilder.setServletName(HomeServlet.homePage);
      urlBuilder.clearParameters();
      urlBuilder.setParameter("Action", "DoUploadLicense");
      this.pageContext.setAttribute("license_linkdoupload", urlBuilder.buildUrl());
      urlBuilder.setParameter("Action", "UploadLicense");
      this.pageContext.setAttribute("license_linkupload", urlBuilder.buildUrl());
      
      // 1 is EVAL_BODY_INCLUDE, so the body runs with the license_ variables in page scope.
      return 1;
    }
    catch (Throwable ex)
    {
      // Any Throwable is logged and rethrown as a JspException that carries only its message,
      // including a ClassCastException from an attribute of an unexpected type.
      LeveledLogger.getInstance().log(0, ex);
      throw new JspException("LicenseTag: " + ex.getMessage());
    }
  }
}
