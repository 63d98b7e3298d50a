/*
 * Servlet whose init creates an XMPPServerManager with a new XMPPPluginExample and empty
 * properties, starts it and stores it in the static manager field. destroy stops that manager, and
 * the GET and POST handlers write nothing.
 */
package com.valnorel.xmpp.developer.demo;

import com.valnorel.xmpp.developer.XMPPServerManager;
import com.valnorel.xmpp.developer.XMPPServerManagerFactory;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/***
 * An XMPP demo servlet. This creates the XMPPServerManager with the example
 * plugin and provides the capability to login of any well formed xmpp client.
 * 
 */
public class XMPPWebDemoServlet extends HttpServlet {

  /**
   * Static, so every instance of this servlet shares one manager, and a second init replaces it.
   */
  public static XMPPServerManager manager;

  @Override
  public void init(ServletConfig config) throws ServletException {

    try {
      Properties options = new Properties();
      manager = XMPPServerManagerFactory.createXMPPServerManager(
        new XMPPPluginExample(), options);
      manager.start();
    } catch (Exception e) {
      e.printStackTrace();
      // Wrapping the exception in ServletException makes the container treat init as failed, so
      // the servlet is not put into service.
      throw new ServletException(e);
    }
  }

  public void destroy() {
    manager.stop();
  }

  public void doPost(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
  }

  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
  }
}
