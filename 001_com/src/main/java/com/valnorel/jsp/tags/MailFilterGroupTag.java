/*
 * Publishes the id of the mail filter folder in Base_Folder as mailfiltergroup_id. It then builds
 * two mail-servlet links for that folder: one deletes the selected filters and one composes a
 * filter.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.MailFilterFolder;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.web.MailServlet2;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class MailFilterGroupTag
  extends TagSupport
{
  public int doStartTag()
    throws JspException
  {
    try
    {
      // Base_Folder must hold a MailFilterFolder. A null value leads to a NullPointerException and
      // another type to a ClassCastException, and both become a JspTagException below.
      TreeNode ancestor = (MailFilterFolder)this.pageContext.findAttribute("Base_Folder");
      this.pageContext.setAttribute("mailfiltergroup_id", new Long(ancestor.getContent()));
      ServletUrlBuilder urlBuilder = new WapUrlBuilder(this, this.pageContext);
      urlBuilder.clearParameters();
      urlBuilder.setServletName(MailServlet2.servletName);
      // The folder's content value serves both as the published id and as IDFolder in both links.
      urlBuilder.setParameter("IDFolder", Long.toString(ancestor.getContent()));
      urlBuilder.setParameter("Action", "DeleteFilters");
      this.pageContext.setAttribute("mailfiltergroup_linkdeleteselected", urlBuilder.buildUrl());
      urlBuilder.setParameter("Action", "ComposeFilter");
      this.pageContext.setAttribute("mailfiltergroup_linkcreate", urlBuilder.buildUrl());
      
      // 1 is EVAL_BODY_INCLUDE, so the body runs with the id and both links in page scope.
      return 1;
    }
    catch (Exception ex)
    {
      LeveledLogger.getInstance().log(0, ex);
      throw new JspTagException("MailFilterGroupTag: " + ex.getMessage());
    }
  }
}
