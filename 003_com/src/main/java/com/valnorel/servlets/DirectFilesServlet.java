/*
 * Subclass adding no members, so it behaves exactly like FileServlet.
 */
package com.valnorel.servlets;

import com.welrelor.freedom.files.FileServlet;

public class DirectFilesServlet extends FileServlet {
}
