/*
 * Entry point for WAP logins. When both u and p are non-empty, it registers a login token in
 * HomeServlet.loginTokens and forwards to the home servlet's Login action with the token, the
 * credentials and the wap layout settings as URL parameters. Otherwise it forwards to /wap.wml.
 */
package com.welrelor.freedom.web;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.welrelor.util.RandomStrings;
import com.welrelor.util.ServletUrlBuilder;

public class WapLoginServlet extends HttpServlet {
    private final static String jspDir = "/jsp/wap/";

    protected void service(HttpServletRequest request,
                           HttpServletResponse response)
        throws ServletException, IOException {
        String username = request.getParameter("u");
        String password = request.getParameter("p");
        String targetPage;
        if (username == null || username.length() <= 0 || password == null ||
            password.length() <= 0) {
            targetPage = "/wap.wml";
        } else {
            // The token joins 12 random characters with the current time in hex.
            String token = RandomStrings.generate(12) + Long.toHexString(System.
                currentTimeMillis());
            // token is valid for one hour
            HomeServlet.loginTokens.put(token, token, 1, 0x36ee80);
            ServletUrlBuilder sub = new ServletUrlBuilder();
            sub.setServletName(HomeServlet.homePage);
            sub.setParameter("Action", "Login");
            sub.setParameter("LoginToken", token);
            sub.setParameter("username", username);
            sub.setParameter("password", password);
            sub.setParameter("WebPropertyPrefix", "wap");
            // getLayout checks the web_layout request parameter first, so the forwarded request
            // renders in the wap layout whatever layout preference is stored.
            sub.setParameter("web_layout", "wap");
            sub.setParameter("preference.web_layout", "wap");
            sub.setParameter("preference.web_defaultnrows", "4");
            // The leading slash makes the path context-relative, as getRequestDispatcher requires.
            targetPage = "/" + sub.buildUrl();
        }
        ServletContext servletContext = this.getServletContext();
        RequestDispatcher rd = servletContext.getRequestDispatcher(targetPage);
        rd.forward(request, response);
    }
}
