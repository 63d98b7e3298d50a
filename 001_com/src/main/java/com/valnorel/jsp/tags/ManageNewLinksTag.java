/*
 * Builds four BaseServlet2 links, for the link wizard, a new folder and the two CreateLink steps,
 * and sets them as page attributes under ManageNewLinksTei's names. All four share the same
 * parameters and differ only by Action.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.web.BaseServlet2;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class ManageNewLinksTag
    extends TagSupport {

  public int doStartTag() throws JspException {
    try {

      //links
      ServletUrlBuilder ub = new WapUrlBuilder(this, pageContext);

      ub.setServletName(BaseServlet2.servletName);
      ub.retainParameters(BaseServlet2.groupParams);
      // A GroupName already held by the builder takes precedence; Manage_GroupName is used only
      // when none is present.
      if (ub.getParameter("GroupName") == null) {
        ub.setParameter("GroupName",
                        (String) pageContext.findAttribute("Manage_GroupName"));
      }

      TreeNode tnd = (TreeNode) pageContext.findAttribute("Base_Folder");
      // Without a Base_Folder on the page, the links are built with no IDFolderDest.
      if (tnd != null)
        ub.setParameter("IDFolderDest",
                        Long.toString(tnd.getId()));

      ub.setParameter("Action",
                      "LinkWizard");
      pageContext.setAttribute(ManageNewLinksTei.VI_LINK_NEW_LINK, ub.buildUrl());

      ub.setParameter("Action",
                      "NewFolder");
      pageContext.setAttribute(ManageNewLinksTei.VI_LINK_NEW, ub.buildUrl());

      ub.setParameter("Action",
                      "CreateLink1");
      pageContext.setAttribute(ManageNewLinksTei.VI_LINK_WIZARD1, ub.buildUrl());

      ub.setParameter("Action",
                      "CreateLink2");
      pageContext.setAttribute(ManageNewLinksTei.VI_LINK_WIZARD2, ub.buildUrl());
    } catch (Exception ex) {
      // Log exception.
      LeveledLogger.getInstance().log(0, ex);
      throw new JspTagException("MessageTag: " + ex.getMessage());
    }
    // The body is included so the page can use the four links.
    return EVAL_BODY_INCLUDE;
  }
}
