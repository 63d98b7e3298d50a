/*
 * Subclass adding no members, so it behaves exactly like WebdavBaseServlet.
 */
package com.valnorel.servlets;

import com.welrelor.freedom.context.WebdavBaseServlet;

public class WebdavServlet extends WebdavBaseServlet {
}
