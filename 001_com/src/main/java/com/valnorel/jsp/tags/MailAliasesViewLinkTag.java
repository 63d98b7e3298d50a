/*
 * Prints the mail-servlet URL for the ListAliases action directly into the page output and then
 * skips the tag body.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.MailServlet2;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class MailAliasesViewLinkTag
  extends TagSupport
{
  public int doStartTag()
    throws JspException
  {
    try
    {
      ServletUrlBuilder urlBuilder = new WapUrlBuilder(this, this.pageContext);
      urlBuilder.setServletName(MailServlet2.servletName);
      urlBuilder.clearParameters();
      urlBuilder.setParameter("Action", "ListAliases");
      this.pageContext.getOut().print(urlBuilder.buildUrl());
      
      // 0 is SKIP_BODY, so a body is never evaluated.
      return 0;
    }
    catch (Exception ex)
    {
      // Only Exception is caught here, so an Error leaves the method without being logged or
      // wrapped.
      LeveledLogger.getInstance().log(0, ex);
      throw new JspTagException("MailAliasesViewLinkTag: " + ex.getMessage());
    }
  }
  
  /**
   * 6 is EVAL_PAGE, so the rest of the page is always processed after the tag.
   */
  public int doEndTag()
  {
    return 6;
  }
}
