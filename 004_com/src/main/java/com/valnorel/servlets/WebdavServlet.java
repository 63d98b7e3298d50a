/*
 * Names a servlet that inherits everything from DavServlet and adds nothing.
 */
package com.valnorel.servlets;

import com.welrelor.freedom.jndi.DavServlet;

public class WebdavServlet extends DavServlet {

}
