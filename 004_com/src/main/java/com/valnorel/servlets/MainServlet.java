/*
 * Names a servlet that inherits everything from FreedomServlet and adds nothing.
 */
package com.valnorel.servlets;

import com.welrelor.freedom.files.FreedomServlet;

public class MainServlet extends FreedomServlet {

}
