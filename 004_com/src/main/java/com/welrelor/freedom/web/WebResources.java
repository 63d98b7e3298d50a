package com.welrelor.freedom.web;

/**
 * Settings of the resources that the pages load, set when the server starts (FreedomServlet).
 */
public class WebResources {
    /**
     * Prefix of the script files that the pages include, from the configuration or, when it is
     * not set there, from the product's display name.
     */
    public static String scriptPrefix;
}
