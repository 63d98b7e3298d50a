/*
 * Subclass adding no members, so it behaves exactly like FreedomServlet.
 */
package com.valnorel.servlets;

import com.welrelor.freedom.context2.FreedomServlet;

public class MainServlet extends FreedomServlet {
}
