/*
 * Subclass adding no members, so it behaves exactly like SetupServlet.
 */
package com.valnorel.servlets;

import com.welrelor.freedom.servlet.SetupServlet;

public class DbInitServlet extends SetupServlet {
}
