/*
 * Exposes one mail filter action to the page. It uses the FolderDescriptor in Base_Item, or a
 * fresh one placed under the MailFilterGroup in Base_Folder. The descriptor's id, type, title,
 * address and path become mailfilteraction_ variables. Delete, update and view links are built on
 * the mail servlet from the parent's id and the item id.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.FolderDescriptor;
import com.welrelor.freedom.model.MailFilterGroup;
import com.welrelor.freedom.web.MailServlet2;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;
import com.welrelor.util.TextUtil;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class MailFilterActionTag
  extends TagSupport
{
  public int doStartTag()
    throws JspException
  {
    try
    {
      Object item = this.pageContext.findAttribute("Base_Item");
      FolderDescriptor descriptor;
      // If Base_Item is absent or of another type, a new action is built. Its parent comes from
      // Base_Folder, which must hold a MailFilterGroup, or the cast fails into the catch below.
      if ((item == null) || (!(item instanceof FolderDescriptor)))
      {
        descriptor = new FolderDescriptor(4);
        descriptor.setParent((MailFilterGroup)this.pageContext.findAttribute("Base_Folder"));
      }
      else
      {
        descriptor = (FolderDescriptor)item;
      }
      this.pageContext.setAttribute("mailfilteraction_id", new Long(descriptor.getId()));
      // isnew is true exactly when the descriptor's id is 0.
      this.pageContext.setAttribute("mailfilteraction_isnew", new Boolean(descriptor.getId() == 0));
      this.pageContext.setAttribute("mailfilteraction_action", new Integer(descriptor.getType()));
      // The title maps to destination, the address to param1 and the path to param2, each passed
      // through TextUtil.orEmpty.
      this.pageContext.setAttribute("mailfilteraction_destination", TextUtil.orEmpty(descriptor.getTitle()));
      this.pageContext.setAttribute("mailfilteraction_param1", TextUtil.orEmpty(descriptor.getAddress()));
      this.pageContext.setAttribute("mailfilteraction_param2", TextUtil.orEmpty(descriptor.getPath()));
      ServletUrlBuilder urlBuilder = new WapUrlBuilder(this, this.pageContext);
      urlBuilder.clearParameters();
      urlBuilder.setServletName(MailServlet2.servletName);
      // The parent must be non-null at this point. A missing Base_Folder ends in a
      // JspTagException.
      urlBuilder.setParameter("IDFolder", Long.toString(descriptor.getParentNode().getId()));
      // The folder and item ids are set once, and only Action changes among the three builds.
      urlBuilder.setParameter("IDItem", Long.toString(descriptor.getId()));
      urlBuilder.setParameter("Action", "DeleteFilterAction");
      this.pageContext.setAttribute("mailfilteraction_linkdelete", urlBuilder.buildUrl());
      urlBuilder.setParameter("Action", "UpdateFilterAction");
      this.pageContext.setAttribute("mailfilteraction_linkupdate", urlBuilder.buildUrl());
      urlBuilder.setParameter("Action", "ViewFilterAction");
      this.pageContext.setAttribute("mailfilteraction_linkedit", urlBuilder.buildUrl());
      
      return 1;
    }
    catch (Exception ex)
    {
      // Only Exception reaches this handler, so an Error leaves the method without being logged or
      // wrapped.
      LeveledLogger.getInstance().log(0, ex);
      throw new JspTagException("MailFilterActionTag: " + ex.getMessage());
    }
  }
}
