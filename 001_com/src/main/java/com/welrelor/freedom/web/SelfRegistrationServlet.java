/*
 * Servlet entry that hands each request to a new SelfRegistrationController and records its
 * configured servlet name.
 */
package com.welrelor.freedom.web;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * Lets users self-register a user account, a community or a domain.
 */
public class SelfRegistrationServlet extends BaseServlet {
    /**
     * Parameter and action names matching those read by the controller.
     */
    public static final String COMMUNITY_PARAM = "community";
    public static final String USERNAME_PARAM = "username";
    public static final String DOMAIN_PARAM = "domain";
    public static final String ACTION_REGISTER_DOMAIN = "RegisterDomain";
    public static final String ACTION_REGISTER_COMMUNITY = "RegisterCommunity";
    public static final String ACTION_REGISTER_USER = "RegisterUser";
    /**
     * Static, so it holds the name given at the latest init of any instance.
     */
    public static String servletName;

    public SelfRegistrationServlet() {
    }

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        servletName = config.getServletName();
    }

    protected BasePage getHandler() {
        return new SelfRegistrationController(this);
    }

}
