/*
 * Subclass adding no members, so it behaves exactly like StartServlet.
 */
package com.valnorel.servlets;

import com.welrelor.freedom.web.StartServlet;

public class LoginServlet extends StartServlet {
}
