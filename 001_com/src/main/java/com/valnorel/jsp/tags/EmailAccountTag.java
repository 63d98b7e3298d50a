/*
 * Copies the fields of the ExternalAccount found under "Base_Item" into page attributes named
 * "emailaccount_", adds four action URLs to the mail servlet, then evaluates the body. Several
 * values go under names that differ from their getters: the SSL flag under asDaemon, the folder
 * under serverName and the host under toFolder. The account is held in a field from doStartTag
 * until doEndTag clears it. A missing or wrongly typed "Base_Item" fails here and is logged and
 * rethrown.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.ExternalAccount;
import com.welrelor.freedom.web.MailServlet2;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;
import com.welrelor.util.TextUtil;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class EmailAccountTag extends TagSupport
{
  /**
   * Account for the current tag use; null outside the span from start to end.
   */
  private ExternalAccount msg;

  public int doStartTag() throws JspException
  {
    try
    {
      msg = (ExternalAccount) pageContext.findAttribute("Base_Item");

      pageContext.setAttribute("emailaccount_asDaemon", new Boolean(msg.isUseSsl()));
      pageContext.setAttribute("emailaccount_leaveOnServer", new Boolean(msg.isLeaveOnServer()));
      pageContext.setAttribute("emailaccount_password", TextUtil.toDisplay(msg.getPassword()));
      // Port and id are stored as strings, while the two flags and isnew are Boolean objects.
      pageContext.setAttribute("emailaccount_port", Integer.toString(msg.getPort()));
      pageContext.setAttribute("emailaccount_serverName", TextUtil.toDisplay(msg.getFolder()));
      pageContext.setAttribute("emailaccount_toFolder", TextUtil.toDisplay(msg.getHost()));
      pageContext.setAttribute("emailaccount_userName", TextUtil.toDisplay(msg.getUsername()));
      pageContext.setAttribute("emailaccount_id", Long.toString(msg.getId()));
      // The account counts as new when its id is 0.
      pageContext.setAttribute("emailaccount_isnew", new Boolean(msg.getId() == 0));
      // the email folder name is always empty here
      pageContext.setAttribute("emailfolder_name", "");

      // build the account action links
      ServletUrlBuilder url = new WapUrlBuilder(this, pageContext);
      url.clearParameters();
      url.setServletName(MailServlet2.servletName);
      // Every link carries the account id; only Action changes between builds.
      url.setParameter("IDEmailAccount", Long.toString(msg.getId()));
      url.setParameter("Action", "EditEmailAccount");
      pageContext.setAttribute("emailaccount_linkedit", url.buildUrl());
      url.setParameter("Action", "DeleteEmailAccount");
      pageContext.setAttribute("emailaccount_linkdelete", url.buildUrl());
      url.setParameter("Action", "CheckEmailAccount");
      pageContext.setAttribute("emailaccount_linkcheck", url.buildUrl());
      url.setParameter("Action", "PostEmailAccount");
      pageContext.setAttribute("emailaccount_linkpost", url.buildUrl());

      return EVAL_BODY_INCLUDE;
    }
    catch (Exception ex)
    {
        LeveledLogger.getInstance().log(0, ex);
        throw new JspTagException("EmailAccountTag: "+ex.getMessage());
    }
  }

  //== Tag Implementation =====================================================


  public int doEndTag() throws JspException
  {
    reset();
    return super.doEndTag();
  }

  private void reset()
  {
    // Drops the reference so a reused handler does not keep the previous account.
    msg = null;
  }

}
