/*
 * Exposes one mail filter match to the enclosing page. It takes the RuleMatcher found under
 * Base_Item, or builds a blank one attached to the filter group under Base_Folder. It then sets
 * the page attributes declared by MailFilterMatchTei and three action links to MailServlet2. The
 * attribute names and value types here must match the VariableInfo entries in MailFilterMatchTei,
 * because the container copies these attributes into the nested scripting variables.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.MailFilterGroup;
import com.welrelor.freedom.model.RuleMatcher;
import com.welrelor.freedom.web.MailServlet2;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;
import com.welrelor.util.TextUtil;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class MailFilterMatchTag extends TagSupport {

  public int doStartTag() throws JspException {
    try {
      RuleMatcher matcher;
      Object obj;

      //get bean
      obj = pageContext.findAttribute("Base_Item");
      // Anything under Base_Item that is not a RuleMatcher, including a missing attribute, falls
      // through to the blank matcher, so the page renders a new match.
      if (obj != null && obj instanceof RuleMatcher)
        matcher = (RuleMatcher) obj;
      else {
        matcher = new RuleMatcher("", 0);
        matcher.setParent((MailFilterGroup)pageContext.findAttribute("Base_Folder"));
      }

      //expose properties
      pageContext.setAttribute(MailFilterMatchTei.VI_ID, new Long(matcher.getId()));
      pageContext.setAttribute(MailFilterMatchTei.VI_IS_NEW, new Boolean(matcher.getId() == 0));
      pageContext.setAttribute(MailFilterMatchTei.VI_MATCH_FIELD, new Integer(matcher.getMatchType()));
      pageContext.setAttribute(MailFilterMatchTei.VI_MATCH_TEXT, TextUtil.format(matcher.getPattern()));

      //links
      ServletUrlBuilder ub = new WapUrlBuilder(this, pageContext);
      ub.clearParameters();
      ub.setServletName(MailServlet2.servletName);
      // The folder id comes from the matcher's parent node; if getParentNode returns null here,
      // the call throws and the catch below reports it as a JspTagException.
      ub.setParameter("IDFolder", Long.toString(matcher.getParentNode().getId()));
      ub.setParameter("IDItem", Long.toString(matcher.getId()));

      ub.setParameter("Action", "DeleteFilterMatch");
      pageContext.setAttribute(MailFilterMatchTei.VI_LINKDELETE, ub.buildUrl());

      ub.setParameter("Action", "UpdateFilterMatch");
      pageContext.setAttribute(MailFilterMatchTei.VI_LINKUPDATE, ub.buildUrl());

      ub.setParameter("Action", "ViewFilterMatch");
      pageContext.setAttribute(MailFilterMatchTei.VI_LINKEDIT, ub.buildUrl());

    } catch (Exception ex) {
      //log exception
      LeveledLogger.getInstance().log(0, ex);
      throw new JspTagException("MailFilterMatchTag: " + ex.getMessage());
    }
    //continue processing
    return (EVAL_BODY_INCLUDE);
  }
}
