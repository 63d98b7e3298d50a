/*
 * Exposes the current domain record and a set of action URLs as page attributes for the tag body.
 * The record is read from "UserManager_domain", or from "Base_Folder" when that is absent. Its
 * fields are copied under DomainTei names, some from getters whose names differ from those names.
 * One URL builder keeps the list parameters and is reused: each link changes Action, and the
 * domain or item id where needed, before it is built. Any failure is logged and rethrown as
 * JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.Session2;
import com.welrelor.freedom.web.CommunityManagerServlet;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;
import com.welrelor.util.TextUtil;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class DomainTag extends TagSupport
{
  public int doStartTag() throws JspException
  {
    try
    {
      // fall back to the base folder when no domain is set
      Session2 domain = (Session2)pageContext.findAttribute("UserManager_domain");
      // If both attributes are missing, domain stays null and the next call throws, which the
      // catch below turns into a JspTagException.
      if (domain == null)
      {
        domain = (Session2)pageContext.findAttribute("Base_Folder");
      }

      pageContext.setAttribute(DomainTei.ID, new Long(domain.getId()));
      pageContext.setAttribute(DomainTei.NAME, domain.getName());
      pageContext.setAttribute(DomainTei.DESCRIPTION, TextUtil.toDisplay(domain.getTitle()));
      // Quota comes from getEndTime, usage from getStartTime and the user count from getType; the
      // page sees them only under the DomainTei names.
      pageContext.setAttribute(DomainTei.DISKQUOTA, new Long(domain.getEndTime()));
      pageContext.setAttribute(DomainTei.DISKUSAGE, new Long(domain.getStartTime()));
      pageContext.setAttribute(DomainTei.NUMUSERS, new Integer(domain.getType()));
      // The record counts as new when its id is 0, the same id the new-domain link sends.
      Boolean isnew = new Boolean(domain.getId() == 0);
      pageContext.setAttribute(DomainTei.IS_NEW, isnew);
      pageContext.setAttribute(DomainTei.IS_DEFAULT, new Boolean(domain.isCurrentUser()));

      // Build actions
      ServletUrlBuilder url = new WapUrlBuilder(this, pageContext);

      url.setServletName(CommunityManagerServlet.servletName);

      // Parameters named in CommunityManagerServlet.listParams stay on every link built below.
      url.retainParameters(CommunityManagerServlet.listParams);

      //
      // New domain
      //
      url.setParameter("Action", "EditDomain");
      // The new-domain link is built before IDDomain is replaced, so it is the only one sent with
      // 0.
      url.setParameter("IDDomain", "0");
      pageContext.setAttribute(DomainTei.LINK_NEW, url.buildUrl());

      // Actions on this domain
      url.setParameter("IDDomain", Long.toString(domain.getId()));
      url.setParameter("Action", "EditDomain");
      pageContext.setAttribute(DomainTei.LINK_EDIT, url.buildUrl());

      url.setParameter("Action", "DeleteDomain");
      pageContext.setAttribute(DomainTei.LINK_DELETE, url.buildUrl());

      url.setParameter("Action", "DeleteGroupCommunity");
      pageContext.setAttribute(DomainTei.LINK_DELETE_SELECTED_COMMUNITIES, url.buildUrl());

      url.setParameter("Action", "UpdateDomain");
      pageContext.setAttribute(DomainTei.LINK_UPDATE, url.buildUrl());

      url.setParameter("Action", "UpdateDomain");
      pageContext.setAttribute(DomainTei.LINK_UPDATE, url.buildUrl());

      url.setParameter("Action", "ViewDomain");
      pageContext.setAttribute(DomainTei.LINK_VIEW, url.buildUrl());

      url.setParameter("Action", "BulkCreate");
      pageContext.setAttribute(DomainTei.LINK_BULKCREATE, url.buildUrl());

      url.setParameter("Action", "ViewUserClass");
      pageContext.setAttribute(DomainTei.LINK_VIEW_USERCLASSES, url.buildUrl());

      // IDItem is set only from here on, so just the new user class link carries it, together with
      // this domain's IDDomain.
      url.setParameter("IDItem", "0");
      url.setParameter("Action", "EditUserClass");
      pageContext.setAttribute(DomainTei.LINK_NEW_USERCLASS, url.buildUrl());

      return EVAL_BODY_INCLUDE;
    }
    catch(Throwable ex)
    {
        LeveledLogger.getInstance().log(0, ex);
        throw new JspTagException("DomainTag: "+ex.getMessage());
    }
  }
}
