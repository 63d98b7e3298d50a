/*
 * Reads the MailFilterGroup under Base_Folder and publishes its id, new flag, priority, stop flag
 * and name as page attributes. It then builds seven MailServlet2 links from one reused URL
 * builder, each with its own Action value. Attribute names and types must stay in step with
 * MailFilterTei.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.MailFilterGroup;
import com.welrelor.freedom.web.MailServlet2;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * This class is in charge of exposing the bean's model data in the view
 * representing the bean.
 *
 * Parameters:
 * 'Base_Folder' on page scope. This is the mail filter to expose to the
 * view.
 */
public class MailFilterTag
    extends TagSupport {

  public int doStartTag() throws JspException {
    try {
      // Obtain and expose bean properties.
      MailFilterGroup filter;

      // findAttribute searches page, request, session and application scope in turn; if nothing is
      // found, filter is null, and the first getId call throws, which the catch turns into a
      // JspTagException.
      filter =
          (MailFilterGroup) pageContext.findAttribute("Base_Folder");

      pageContext.setAttribute(MailFilterTei.VI_ID, new Long(filter.getId()));
      // A filter counts as new when its id is 0.
      pageContext.setAttribute(MailFilterTei.VI_IS_NEW, new Boolean(filter.getId() == 0));
      pageContext.setAttribute(MailFilterTei.VI_PRIORITY,
                               new Integer(filter.getPriority()));
      pageContext.setAttribute(MailFilterTei.VI_STOP, new Boolean(filter.isStop()));
      pageContext.setAttribute(MailFilterTei.VI_NAME, filter.getName());

      //Expose links to take actions.
      ServletUrlBuilder ub = new WapUrlBuilder(this, pageContext);

      ub.clearParameters();
      ub.setServletName(MailServlet2.servletName);
      // The create link is built straight after clearParameters and before IDFolder is set, so it
      // is not tied to this filter's id.
      ub.setParameter("Action",
                      "ComposeFilter");
      pageContext.setAttribute(MailFilterTei.VI_LINKCREATE, ub.buildUrl());
      // Every link built after this point carries the filter's id as IDFolder.
      ub.setParameter("IDFolder",
                      Long.toString(filter.getId()));

      ub.setParameter("Action",
                      "DeleteFilter");
      pageContext.setAttribute(MailFilterTei.VI_LINKDELETE, ub.buildUrl());

      ub.setParameter("Action",
                      "UpdateFilter");
      pageContext.setAttribute(MailFilterTei.VI_LINKUPDATE, ub.buildUrl());

      ub.setParameter("Action",
                      "ViewFilter");
      pageContext.setAttribute(MailFilterTei.VI_LINKEDIT, ub.buildUrl());

      ub.setParameter("Action",
                      "ComposeFilterMatch");
      pageContext.setAttribute(MailFilterTei.VI_LINKCREATEMATCH, ub.buildUrl());

      ub.setParameter("Action",
                      "MoveFilterDown");
      pageContext.setAttribute(MailFilterTei.VI_LINKMOVEDOWN, ub.buildUrl());

      ub.setParameter("Action",
                      "MoveFilterUp");
      pageContext.setAttribute(MailFilterTei.VI_LINKMOVEUP, ub.buildUrl());
    } catch (Exception ex) {

      LeveledLogger.getInstance().log(0, ex);
      throw new JspTagException("MailFilterTag: " + ex.getMessage());

    }

    return (EVAL_BODY_INCLUDE);
  }
}
