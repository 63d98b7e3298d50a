/*
 * Names a servlet that inherits everything from FileServlet and adds nothing.
 */
package com.valnorel.servlets;

import com.welrelor.freedom.download.FileServlet;

public class DirectFilesServlet extends FileServlet {
}
