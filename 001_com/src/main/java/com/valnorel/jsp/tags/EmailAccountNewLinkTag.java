/*
 * Prints a URL to the mail servlet in place of the tag, built with Action=NewEmailAccount after
 * the builder's parameters are cleared. The body is skipped and the rest of the page always runs.
 * Failures while building or writing the URL are logged and rethrown as JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.MailServlet2;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class EmailAccountNewLinkTag extends TagSupport
{

  public int doEndTag()
  {
    return (EVAL_PAGE);
  }

  public int doStartTag() throws JspException
  {
    try
    {
      ServletUrlBuilder url = new WapUrlBuilder(this, pageContext);
      url.setServletName(MailServlet2.servletName);
      url.clearParameters();
      url.setParameter("Action", "NewEmailAccount");

      pageContext.getOut().print(url.buildUrl());
      return SKIP_BODY;
    }
    catch (Exception ex)
    {
        LeveledLogger.getInstance().log(0, ex);
        throw new JspTagException("EmailAccountNewLinkTag: "+ex.getMessage());
    }
  }
}
