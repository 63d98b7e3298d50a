/*
 * Hands each request to a new WhiteListAction and, on init, publishes the configured servlet name
 * that ObjectGroupNames uses as the whitelist label.
 */
package com.welrelor.freedom.web;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public class WhiteListServlet extends BaseServlet
{
    private static final String CACHE_NAME = "whitelist";

    /**
     * ObjectGroupNames returns this array as the parameter list for the whitelist group.
     */
    public static final String[] PARAM_NAMES = { "IDFolder", "IDItem", "SortField", "SortDir", "BlockSize", "BlockStart" };
    public static final String ADDRESS_FIELD = "address";
    public static final String DEFAULT_SORT_FIELD = ADDRESS_FIELD;

    public static String servletName;

    /**
     * Has the same value as ObjectGroupConstants.WHITE_LIST_TYPE.
     */
    static final String WHITE_LIST_GROUP = "WhiteList";

    protected BasePage getHandler()
    {
        return new WhiteListAction( this );
    }

    public void init( ServletConfig config ) throws ServletException
    {
        super.init( config );
        servletName = config.getServletName();
    }
}
