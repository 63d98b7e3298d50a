/*
 * Creates and starts a manager backed by XMPPPluginExample when the servlet initializes, and stops
 * it on destroy; requests produce no output, because doPost and doGet have empty bodies.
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

public class XMPPWebDemoServlet extends HttpServlet {

    /**
     * Public and static, so the last servlet instance to initialize decides which manager this
     * field holds for all users.
     */
    public static XMPPServerManager manager;

    public void init(ServletConfig servletConfig) throws ServletException {
        try {
            XMPPPluginExample plugin = new XMPPPluginExample();
            Properties props = new Properties();
            manager = XMPPServerManagerFactory.createXMPPServerManager(plugin, props);

            manager.start();
        } catch (Exception e) {
            e.printStackTrace();
            // A failure in creating or starting the manager is printed and then rethrown with its
            // cause, which makes the container treat initialization as failed.
            throw new ServletException(e);
        }
    }

    public void destroy() {
        manager.stop();
    }

    public void doPost(HttpServletRequest request,
                       HttpServletResponse response) throws ServletException, IOException {

    }

    protected void doGet(HttpServletRequest req,
                         HttpServletResponse res) throws ServletException, IOException {

    }
}
