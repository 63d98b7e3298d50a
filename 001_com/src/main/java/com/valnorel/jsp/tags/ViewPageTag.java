package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.HomeServlet;
import com.welrelor.freedom.web.ObjectGroupConstants;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class ViewPageTag extends TagSupport implements ObjectGroupConstants {

    /**
     * Prints a home-servlet URL with Action=ViewPage and Page set from the page attribute.
     * Parameters are cleared first, so only these two are in the URL.
     */
    public int doStartTag() throws JspException {
        try {
            ServletUrlBuilder urlMaker = new WapUrlBuilder(this, pageContext);
            urlMaker.setServletName(HomeServlet.homePage);

            urlMaker.clearParameters();
            urlMaker.setParameter("Action", "ViewPage");
            urlMaker.setParameter("Page", name);
            String url = urlMaker.buildUrl();
            pageContext.getOut().print(url);
            return SKIP_BODY;
        } catch (Exception e) {
            LeveledLogger.getInstance().log(0, e);
            throw new JspTagException("ViewPageTag: " + e.getMessage());
        }
    }

    /**
     * Clears the page name after each use, so a reused tag instance does not keep the previous
     * name.
     */
    public int doEndTag() throws JspException {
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
