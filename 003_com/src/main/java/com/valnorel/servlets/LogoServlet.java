/*
 * Subclass adding no members, so it behaves exactly like LogoFileFinder.
 */
package com.valnorel.servlets;

import com.welrelor.freedom.servlet.LogoFileFinder;

public class LogoServlet extends LogoFileFinder {

}
