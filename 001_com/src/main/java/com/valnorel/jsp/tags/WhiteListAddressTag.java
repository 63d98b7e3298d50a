/*
 * Exposes one white-list entry, found under Base_Item, to the tag body: its escaped list name, its
 * id, and a link to the white-list servlet with Action UpdateItem and IDItem set to that id.
 * Attribute names come from WhiteListAddressTei, so the declared variables and the stored values
 * use the same strings.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.WhiteListEntry;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.freedom.web.WhiteListServlet;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;
import com.welrelor.util.TextUtil;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class WhiteListAddressTag extends TagSupport {
    public int doStartTag() throws JspException {
        try {
            // If no entry is found, the first use of item throws, and the catch logs the error and
            // rethrows it as a JspTagException.
            WhiteListEntry item = (WhiteListEntry) pageContext.findAttribute("Base_Item");
            ServletUrlBuilder urlMaker = new WapUrlBuilder(this, pageContext);
            urlMaker.retainParameters(WhiteListServlet.PARAM_NAMES);
            pageContext.setAttribute(WhiteListAddressTei.VI_ADDRESS, TextUtil.escapeCommand(item.getListName()));
            pageContext.setAttribute(WhiteListAddressTei.VI_ID, Long.valueOf(item.getId()));
            // The id goes into the link as a decimal string, so id 42 gives an IDItem value of 42,
            // while the body variable keeps it as a Long.
            urlMaker.setParameter("IDItem", Long.toString(item.getId()));
            urlMaker.setServletName(WhiteListServlet.servletName);
            urlMaker.setParameter("Action", "UpdateItem");
            String url = urlMaker.buildUrl();
            pageContext.setAttribute(WhiteListAddressTei.VI_LINKUPDATE, url);
            return EVAL_BODY_INCLUDE;
        } catch (Throwable t) {
            LeveledLogger.getInstance().log(0, t);
            throw new JspTagException("WhiteListAddressTag: " + t.getMessage());
        }
    }
}
