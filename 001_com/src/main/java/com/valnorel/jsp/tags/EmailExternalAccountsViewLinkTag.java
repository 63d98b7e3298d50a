/*
 * Writes a MailServlet2 URL with Action GetExternalAccounts straight into the page output instead
 * of setting an attribute, then skips any body. The builder is cleared first so no request
 * parameters carry over. Errors, including a failed write, are logged and rethrown as
 * JspTagException, and doEndTag lets the rest of the page run.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.MailServlet2;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class EmailExternalAccountsViewLinkTag extends TagSupport {


  public int doEndTag() {

    return Tag.EVAL_PAGE;
  }

  public int doStartTag() throws JspException {
    try {

      ServletUrlBuilder urlBuilder = new WapUrlBuilder(this,
          pageContext);

      urlBuilder.setServletName(MailServlet2.servletName);


      urlBuilder.clearParameters();

      urlBuilder.setParameter("Action",
          "GetExternalAccounts");

      JspWriter out = pageContext.getOut();
      out.print(urlBuilder.buildUrl());

      return SKIP_BODY;
    }
    catch (Exception e) {
      LeveledLogger.getInstance().log(0, e);

      throw new JspTagException("EmailExternalAccountsViewLinkTag: " +
          e.getMessage());
    }
  }



}
