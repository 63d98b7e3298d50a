/*
 * Names a servlet that inherits everything from FileDownloadServlet and adds nothing.
 */
package com.valnorel.servlets;

import com.welrelor.freedom.web2.FileDownloadServlet;

public class LogoServlet extends FileDownloadServlet {

}
