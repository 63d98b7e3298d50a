/*
 * Builds three links to the white-list servlet and exposes them to the tag body: one to view the
 * list, one to delete a selected group and one to add a new entry. A single builder serves all
 * three. Servlet name and IDFolder are set once, and only Action changes before each buildUrl
 * call.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.WhiteListEntry;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.freedom.web.WhiteListServlet;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class WhiteListTag extends TagSupport {
    public int doStartTag() throws JspException {
        try {
            WhiteListEntry item = (WhiteListEntry) pageContext.findAttribute("Base_Item");
            ServletUrlBuilder urlMaker = new WapUrlBuilder(this, pageContext);
            urlMaker.retainParameters(WhiteListServlet.PARAM_NAMES);
            urlMaker.setServletName(WhiteListServlet.servletName);
            // The folder id is fixed to 11 for every link; Long.toString turns it into "11".
            urlMaker.setParameter("IDFolder", Long.toString(11));
            urlMaker.setParameter("Action", "ViewBase");
            String url = urlMaker.buildUrl();
            pageContext.setAttribute(WhiteListTei.VI_LINKVIEW, url);
            // Each URL is built and stored before Action changes, so each attribute holds the link
            // for its own action.
            urlMaker.setParameter("Action", "DeleteGroup");
            url = urlMaker.buildUrl();
            pageContext.setAttribute(WhiteListTei.VI_LINKDELETEGROUP, url);
            urlMaker.setParameter("Action", "NewItem");
            url = urlMaker.buildUrl();
            pageContext.setAttribute(WhiteListTei.VI_LINKCOMPOSE, url);
            return EVAL_BODY_INCLUDE;
        } catch (Throwable t) {
            LeveledLogger.getInstance().log(0, t);
            throw new JspTagException("WhiteListTag: " + t.getMessage());
        }
    }
}
