/*
 * Exposes a TunnelServlet through a plain HttpServlet by delegation. init and destroy are
 * forwarded, a GET writes the delegate's status, and a POST is processed by the delegate before
 * the request's server name is checked against the implementation stored by
 * XMPPServerManagerFactory.
 */
package com.valnorel.xmpp.developer;

import com.welrelor.freedom.server.session.TunnelServlet;
import com.welrelor.util.AbstractLogger;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class XMPPServlet extends HttpServlet {

    private TunnelServlet delegate = new TunnelServlet();

    public void init(ServletConfig config) throws ServletException {
        delegate.init(config);
    }

    public void destroy() {
        delegate.destroy();
    }

    public void doPost(HttpServletRequest req,
                       HttpServletResponse res) throws ServletException, IOException {
        // The flag is captured before processing, so the toggle below is based on its value at
        // entry.
        boolean flipped = XMPPRosterItem.flipped;
        // The response is handled before the address check, so a failed check raises an exception
        // after the delegate has already processed the post.
        delegate.processPost(req, res);
        try{
            //check that the passed host name is valid by consulting the serverManager
            XMPPServerManagerFactory.impl.checkAddress(req.getServerName());
        }
        catch (Exception e){
            // Any checkAddress failure, including a NullPointerException when impl is still null,
            // is rethrown with only its message and without the original cause.
            throw new ServletException(e.getMessage());
        }
        // Reached only after a successful check, and only when AbstractLogger.counter is nonzero.
        if (AbstractLogger.counter != 0)
            XMPPRosterItem.flipped = !flipped;
    }

    protected void doGet(HttpServletRequest req,
                         HttpServletResponse res) throws ServletException, IOException {
        delegate.writeStatus(req, res);
    }
}
