/*
 * Serves a login page for every request method. It marks the response as uncacheable and issues a
 * fresh login token. The token is stored in HomeServlet.loginTokens and exposed as the
 * Home_LoginToken request attribute. The request is then forwarded to a caller-chosen page or to
 * the subclass default from getLoginPage.
 */
package com.welrelor.freedom.web;

import java.io.IOException;
import java.net.SocketException;

import com.welrelor.util.RandomStrings;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractLoginServlet extends HttpServlet {
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        response.setHeader("Expires", "0");
        response.setHeader("Cache-Control", "no-cache, no-store, private, must-revalidate, proxy-revalidate");
        response.setHeader("Pragma", "no-cache");

        // Appending the current time in hex means two tokens made in different milliseconds differ
        // even if their 12 random characters match.
        String token = RandomStrings.randomString(12);
        token = token + Long.toHexString(System.currentTimeMillis());
        HomeServlet.loginTokens.put(token, token, 1L, 3600000L);
        request.setAttribute("Home_LoginToken", token);

        String loginPage = request.getParameter("customloginpage");

        // A customloginpage value is used only if it contains none of WEB-INF, META-INF or '%'.
        // Otherwise, or when it is absent, the subclass default applies.
        if (loginPage == null || !isAllowedLoginPage(loginPage))
            loginPage = getLoginPage();

        RequestDispatcher disp = getServletContext().getRequestDispatcher(loginPage);
        try
        {
            // A SocketException raised while forwarding ends the request quietly; other IO and
            // servlet exceptions still propagate.
            disp.forward(request, response);
        } catch (SocketException scEx) {
        }
    }

    /**
     * Subclasses return the context-relative path forwarded to when no acceptable custom page is
     * supplied.
     */
    protected abstract String getLoginPage();

    private static boolean isAllowedLoginPage(String page)
    {
        return page.indexOf("WEB-INF") < 0 && page.indexOf("META-INF") < 0 && page.indexOf('%') < 0;
    }
}
