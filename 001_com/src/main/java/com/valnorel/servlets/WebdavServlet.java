/*
 * Empty subclass that takes all its behaviour from the imported WebdavBaseServlet class.
 */
package com.valnorel.servlets;

import com.welrelor.freedom.webdav.WebdavBaseServlet;

public class WebdavServlet extends WebdavBaseServlet
{
}
