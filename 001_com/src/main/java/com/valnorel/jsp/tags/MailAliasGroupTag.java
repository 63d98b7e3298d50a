/*
 * Sets the two page-scope links that an alias list needs on the mail servlet: one deletes the
 * selected aliases and one creates an alias.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.MailServlet2;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class MailAliasGroupTag
  extends TagSupport
{
  public int doStartTag()
    throws JspException
  {
    try
    {
      ServletUrlBuilder urlBuilder = new WapUrlBuilder(this, this.pageContext);
      urlBuilder.clearParameters();
      urlBuilder.setServletName(MailServlet2.servletName);
      urlBuilder.setParameter("Action", "DeleteAliases");
      this.pageContext.setAttribute("mailaliasgroup_linkdeleteselected", urlBuilder.buildUrl());
      // The create link opens the editor with IDItem 0, the id that MailAliasTag treats as a new
      // alias. It is built from the same builder after Action and IDItem are set.
      urlBuilder.setParameter("Action", "EditAlias");
      urlBuilder.setParameter("IDItem", "0");
      this.pageContext.setAttribute("mailaliasgroup_linkcreate", urlBuilder.buildUrl());
      
      // 1 is EVAL_BODY_INCLUDE, so the body runs with both links in page scope.
      return 1;
    }
    catch (Exception ex)
    {
      LeveledLogger.getInstance().log(0, ex);
      throw new JspTagException("MailAliasGroupTag: " + ex.getMessage());
    }
  }
}
