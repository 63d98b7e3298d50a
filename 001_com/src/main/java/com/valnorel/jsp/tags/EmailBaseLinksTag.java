/*
 * Publishes two MailServlet2 URLs as page attributes for the tag body, one with Action
 * DeleteFolders and one with MoveFolders. One builder is reused, so the second URL is built after
 * only the Action parameter is set again. Failures are logged and rethrown as JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.MailServlet2;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Email base links
 */

public class EmailBaseLinksTag extends TagSupport {


  public int doStartTag() throws JspException {

    try {
      ServletUrlBuilder urlBuilder = new WapUrlBuilder(this, pageContext);

      urlBuilder.setServletName(MailServlet2.servletName);
      // Starting empty keeps request parameters out of both URLs.
      urlBuilder.clearParameters();

      urlBuilder.setParameter("Action",
          "DeleteFolders");

      pageContext.setAttribute(EmailBaseLinksTei.LINK_DELETE_FOLDERS,
          urlBuilder.buildUrl());


      urlBuilder.setParameter("Action",
          "MoveFolders");

      pageContext.setAttribute(EmailBaseLinksTei.LINK_MOVE_FOLDERS,
          urlBuilder.buildUrl());



      return EVAL_BODY_INCLUDE;
    }
    catch (Throwable e) {
      LeveledLogger.getInstance().log(0, e);

      throw new JspTagException("EmailBaseLinksTag: " + e.getMessage());
    }
  }



}
