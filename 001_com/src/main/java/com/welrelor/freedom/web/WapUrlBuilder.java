/*
 * Builds servlet URLs for JSP tags. It appends the request's Rnd attribute to every query string.
 * When the session's default web property prefix is "wap", it also escapes each '&' as &amp;.
 */
package com.welrelor.freedom.web;

import com.welrelor.util.ServletUrlBuilder;
import com.welrelor.util.TextUtil;

import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class WapUrlBuilder extends ServletUrlBuilder {
    private boolean wapMode;
    private String rndParam;

    protected String buildQueryString() {
        String queryString = super.buildQueryString();

        // Rnd is appended before escaping, so in wap mode its separator is escaped too. For
        // example, "a=1&b=2" plus "&Rnd=7" becomes "a=1&amp;b=2&amp;Rnd=7".
        queryString = queryString + this.rndParam;

        if (this.wapMode) {
            queryString = TextUtil.replace(queryString, "&", "&amp;");
        }
        return queryString;
    }

    private void bindTag(TagSupport tag)
    {
    }

    /**
     * Both values are read once, at construction. wapMode stays false unless the prefix is exactly
     * "wap".
     */
    private void initFromContext(PageContext context)
    {
        this.rndParam = ("&Rnd=" + (String)context.getRequest().getAttribute("Rnd"));

        String propertyPrefix = (String)context.getSession().getAttribute("Base_DefaultWebPropertyPrefix");

        if ((propertyPrefix != null) && (propertyPrefix.equals("wap")))
            this.wapMode = true;
    }

    public WapUrlBuilder(TagSupport tag, PageContext context)
    {
        super(context.getRequest(), context.getResponse());
        bindTag(tag);
        initFromContext(context);
    }

    public WapUrlBuilder(TagSupport tag, PageContext context, String servletName)
    {
        super(context.getRequest(), context.getResponse(), servletName);
        bindTag(tag);
        initFromContext(context);
    }
}
