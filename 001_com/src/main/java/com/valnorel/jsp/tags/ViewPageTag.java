/*
 * Prints a link that asks the home servlet to show a named page, with the page name taken from the
 * tag's page attribute. The static getPageLink does the URL building, so other tag classes can
 * produce the same link. doEndTag clears the stored name after each use.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.HomeServlet;
import com.welrelor.freedom.web.ObjectGroupConstants;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class ViewPageTag extends TagSupport implements ObjectGroupConstants {

    public int doStartTag() throws JspException {
        try {
            // If setPage was never called, name is null and null is passed on as the page.
            pageContext.getOut().print(getPageLink(this, name, pageContext));
            return SKIP_BODY;
        } catch (Exception e) {
            LeveledLogger.getInstance().log(0, e);
            throw new JspTagException("ViewPageTag: " + e.getMessage());
        }
    }

    /**
     * The URL that the tag prints for a page; the template tags link to their pages through it.
     */
    public static String getPageLink(TagSupport tag, String page, PageContext pageContext) {
        // A new builder is made on each call, and clearParameters runs before Action and Page are
        // set, so only those two parameters are set on it here.
        ServletUrlBuilder urlMaker = new WapUrlBuilder(tag, pageContext);
        urlMaker.setServletName(HomeServlet.homePage);

        urlMaker.clearParameters();
        urlMaker.setParameter("Action", "ViewPage");
        urlMaker.setParameter("Page", page);
        return urlMaker.buildUrl();
    }

    public int doEndTag() throws JspException {
        // Containers may pool and reuse tag handlers, so the page name is cleared before this
        // instance serves another occurrence of the tag.
        reset();
        return super.doEndTag();
    }

    public void setPage(String PageName) throws Exception {
        name = PageName;
    }

    private void reset() {
        name = null;
    }

    private String name;
}
