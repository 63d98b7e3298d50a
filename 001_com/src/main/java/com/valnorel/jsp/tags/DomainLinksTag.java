/*
 * Stores two URLs to the community manager servlet for the tag body: one that views the top-level
 * folder and one for editing a domain. Both are built from the same builder, so the edit link
 * still carries IDFolder=0 along with Action=EditDomain. Failures are logged and rethrown as
 * JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.CommunityManagerServlet;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class DomainLinksTag extends TagSupport
{
  public int doStartTag() throws JspException
  {
    try
    {
      ServletUrlBuilder url = new WapUrlBuilder(this, pageContext);
      url.setServletName(CommunityManagerServlet.servletName);
      url.clearParameters();
      // IDFolder 0 selects the top level, as noted inline.
      url.setParameter("Action", "ViewBase");
      url.setParameter("IDFolder", "0");     // Top level
      pageContext.setAttribute(DomainLinksTei.LINK_VIEW, url.buildUrl());
      url.setParameter("Action", "EditDomain");
      pageContext.setAttribute(DomainLinksTei.LINK_NEW, url.buildUrl());

      return EVAL_BODY_INCLUDE;
    }
    catch(Throwable ex)
    {
        LeveledLogger.getInstance().log(0, ex);
        throw new JspTagException("VirtualDomainsViewLinkTag: "+ex.getMessage());
    }
  }
}
