package com.welrelor.util.jsp.tags;

import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Prints the base URL of the web context to which the JSP page belongs.
 * Relative links for resources specified within a JSP can be relative to
 * this URL.
 */
public class ContextBaseTag
        extends TagSupport
{
    public ContextBaseTag()
    {
        super();
    }

    /**
     * The context path of the page's web application (for the callers of the newer version).
     */
    public static final String getContextBase(javax.servlet.jsp.PageContext pageContext)
    {
        return ((HttpServletRequest) pageContext.getRequest()).getContextPath();
    }

    public int doStartTag()
    throws JspException
    {
        try
        {
            HttpServletRequest req = (HttpServletRequest) super.pageContext.getRequest();
            String scheme = req.getScheme();
            int port = req.getServerPort();
            URL url;
            if((port == 80) && scheme.equals("http") ||
                    (port == 443) && scheme.equals("https"))
                url = new URL(scheme, req.getServerName(), req.getContextPath());
            else
                url = new URL(scheme, req.getServerName(), port, req.getContextPath());
            String urlString = url.toString();
            super.pageContext.getOut().print(urlString);
            // The base URL is the only output, so the body is never evaluated.
            return Tag.SKIP_BODY;
        } catch(Exception ex)
        {
            ex.printStackTrace();
            throw new JspTagException("ContextBaseTag: "+ex.getMessage());
        }
    }
}
