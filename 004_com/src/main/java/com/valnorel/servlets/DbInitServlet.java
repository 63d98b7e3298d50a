/*
 * Names a servlet that inherits everything from SetupServlet and adds nothing.
 */
package com.valnorel.servlets;

import com.welrelor.freedom.web2.SetupServlet;

public class DbInitServlet extends SetupServlet {

}
