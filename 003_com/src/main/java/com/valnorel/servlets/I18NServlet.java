/*
 * Subclass adding no members, so it behaves exactly like LocaleServlet.
 */
package com.valnorel.servlets;

import com.welrelor.freedom.servlet.LocaleServlet;

public class I18NServlet extends LocaleServlet {
}
