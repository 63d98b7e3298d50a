/*
 * Subclass adding no members, so it behaves exactly like AccountSetupServlet.
 */
package com.valnorel.servlets;

import com.welrelor.freedom.servlet.AccountSetupServlet;

public class UserRegisterServlet extends AccountSetupServlet {
}
