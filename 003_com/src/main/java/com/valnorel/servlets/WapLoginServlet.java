/*
 * Subclass adding no members, so it behaves exactly like RedirectServlet.
 */
package com.valnorel.servlets;

import com.welrelor.freedom.web.RedirectServlet;

public class WapLoginServlet extends RedirectServlet {
}
