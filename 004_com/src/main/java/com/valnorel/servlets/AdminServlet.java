/*
 * Names a servlet that inherits all behavior from the freedom files AdminServlet.
 */
package com.valnorel.servlets;

public class AdminServlet extends com.welrelor.freedom.files.AdminServlet {

}
