/*
 * Names a servlet that inherits everything from RssFeedServlet and adds nothing.
 */
package com.valnorel.servlets;

import com.welrelor.freedom.web2.RssFeedServlet;

public class RSSPublishServlet extends RssFeedServlet {
}
