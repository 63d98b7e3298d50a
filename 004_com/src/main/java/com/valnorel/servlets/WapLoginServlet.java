/*
 * Names a servlet that inherits everything from AuthServlet and adds nothing.
 */
package com.valnorel.servlets;

import com.welrelor.freedom.web.AuthServlet;

public class WapLoginServlet extends AuthServlet {

}
