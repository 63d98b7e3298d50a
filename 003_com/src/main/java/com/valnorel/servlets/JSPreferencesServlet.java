/*
 * Subclass adding no members, so it behaves exactly like PreferencesServlet.
 */
package com.valnorel.servlets;

import com.welrelor.freedom.servlet.PreferencesServlet;

public class JSPreferencesServlet extends PreferencesServlet {
}
