/*
 * Subclass adding no members, so it behaves exactly like RssServlet.
 */
package com.valnorel.servlets;

import com.welrelor.freedom.servlet.RssServlet;

public class RSSPublishServlet extends RssServlet {
}
