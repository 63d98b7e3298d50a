/*
 * Exposes one user class, taken from the Base_Item attribute, to the tag body. It publishes the
 * class's id, whether it is new, its name resolved for the session's bundle, and delete, edit and
 * update links to the community manager servlet.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.UserPermissions;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.CommunityManagerServlet;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/*
* Pick up user class information
*/
public class UserClassTag extends TagSupport
  {
  /**
   * EVAL_PAGE lets the rest of the page run after the tag.
   */
  public int doEndTag()
    {
    return EVAL_PAGE;
    }

  public int doStartTag() throws JspException
    {
    try
      {
      UserPermissions c = (UserPermissions) pageContext.findAttribute("Base_Item");
      String bundle = BaseServlet.getBundleCode(pageContext.getSession());
      pageContext.setAttribute(UserClassTei.VI_ID, new Long(c.getId()));
      // An id of 0 is what marks the class as new.
      pageContext.setAttribute(UserClassTei.VI_ISNEW, new Boolean(c.getId() == 0));
      pageContext.setAttribute(UserClassTei.VI_NAME, c.resolveName(bundle));
      // One builder is reused: the servlet, the retained list parameters and IDItem are set once,
      // and only Action is set again before each buildUrl.
      ServletUrlBuilder bld = new WapUrlBuilder(this, pageContext);
      bld.setServletName(CommunityManagerServlet.servletName);
      bld.retainParameters(CommunityManagerServlet.listParams);
      bld.setParameter("IDItem", Long.toString(c.getId()));
      bld.setParameter("Action", "DeleteUserClass");
      pageContext.setAttribute(UserClassTei.VI_LINK_DELETE, bld.buildUrl());
      bld.setParameter("Action", "EditUserClass");
      pageContext.setAttribute(UserClassTei.VI_LINK_EDIT, bld.buildUrl());
      bld.setParameter("Action", "UpdateUserClass");
      pageContext.setAttribute(UserClassTei.VI_LINK_UPDATE, bld.buildUrl());
      return EVAL_BODY_INCLUDE;
      }
    catch (Throwable ex)
      {
      LeveledLogger.getInstance().log(0, ex);
      throw new JspTagException("UserClassTag: "+ex.getMessage());
      }
    }
  }
