/*
 * Names a servlet that inherits everything from ForwardServlet and adds nothing.
 */
package com.valnorel.servlets;

import com.welrelor.freedom.web.ForwardServlet;

public class LoginServlet extends ForwardServlet {

}
