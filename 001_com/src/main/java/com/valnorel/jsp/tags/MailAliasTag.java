/*
 * Exposes one mail alias, taken from the ConfigNode in Base_Item, as page variables: the id, the
 * username from the node's value, the alias from its name, and an is-new flag. It also builds
 * delete, edit and update links on the mail servlet, all keyed by the alias id.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.ConfigNode;
import com.welrelor.freedom.web.MailServlet2;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class MailAliasTag
  extends TagSupport
{
  public int doStartTag()
    throws JspException
  {
    try
    {
      // A missing Base_Item leaves config null, and the NullPointerException below ends as a
      // JspTagException, as does a ClassCastException from a wrong type.
      ConfigNode config = (ConfigNode)this.pageContext.findAttribute("Base_Item");
      this.pageContext.setAttribute("mailalias_id", new Long(config.getId()));
      this.pageContext.setAttribute("mailalias_username", config.getValue());
      this.pageContext.setAttribute("mailalias_alias", config.getName());
      
      // An id of 0 marks an alias that is not yet stored, such as the one opened by
      // MailAliasGroupTag's create link.
      Boolean isNew = new Boolean(config.getId() == 0L);
      this.pageContext.setAttribute("mailalias_isnew", isNew);
      ServletUrlBuilder urlBuilder = new WapUrlBuilder(this, this.pageContext);
      urlBuilder.setServletName(MailServlet2.servletName);
      urlBuilder.clearParameters();
      // IDItem is set once, before any of the three builds, and only Action changes between them.
      urlBuilder.setParameter("IDItem", Long.toString(config.getId()));
      urlBuilder.setParameter("Action", "DeleteAlias");
      this.pageContext.setAttribute("mailalias_linkdelete", urlBuilder.buildUrl());
      urlBuilder.setParameter("Action", "EditAlias");
      this.pageContext.setAttribute("mailalias_linkedit", urlBuilder.buildUrl());
      urlBuilder.setParameter("Action", "UpdateAlias");
      this.pageContext.setAttribute("mailalias_linkupdate", urlBuilder.buildUrl());
      
      return 1;
    }
    catch (Throwable ex)
    {
      LeveledLogger.getInstance().log(0, ex);
      throw new JspTagException("MaiLAliasTag: " + ex.getMessage());
    }
  }
}
