package com.welrelor.freedom.webdav;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.mail.encoding.Base64Codec;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.servlets.WebdavServlet;

/**
 * WebDAV access to the users' file stores: the WebDAV methods are the container's WebdavServlet,
 * working on a WebDavContext over the store of the user that the request's Basic authorization
 * names. Each request runs as one unit of work of the server, rolled back when the context flagged
 * a failure. Requests are served one at a time, since the servlet keeps its resources in one field.
 */
public class WebdavBaseServlet extends WebdavServlet {

    private ServerContext serviceLocator;
    private Context container;

    public void init() throws ServletException {
        // the container's servlet reads the web application's resources; each request sets its own
        super.init();
        container = resources.getContext();
        serviceLocator = ServiceRegistry.getContext();
        if (serviceLocator == null) {
            throw new ServletException("MainServlet must be initialized first");
        }
    }

    /**
     * The account that the Basic authorization header names, or null when it is missing, malformed
     * or wrong.
     */
    private UserAccount authenticate(HttpServletRequest request) throws Exception {
        String authHeader = request.getHeader("Authorization");
        if (authHeader == null || !authHeader.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String userPass;
        try {
            userPass = Base64Codec.decode(authHeader.substring(6).trim());
        } catch (Throwable e) {
            ServiceRegistry.getLogger().log(3, "Malformed Authorization header in WebDAV request");
            return null;
        }
        int colon = userPass.indexOf(':');
        if (colon == -1) {
            return null;
        }
        UserEntry ui = serviceLocator.getSecurityManager().parseRequestInfo(userPass.substring(0, colon),
                userPass.substring(colon + 1), request);
        if (ui == null) {
            return null;
        }
        try {
            return serviceLocator.getSecurityManager().findUserByInfo(ui);
        } catch (LocalizedException e) {
            // an unknown user or a wrong password
            serviceLocator.logError(e);
            return null;
        }
    }

    protected synchronized void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            serviceLocator.initialize();
            UserAccount user = authenticate(request);
            if (user == null) {
                serviceLocator.shutdown();
                response.setHeader("WWW-Authenticate", "Basic realm=\"ValnoRel \"");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Authentication required");
                return;
            }
            user.checkPermission("use_files");
            resources = new DavResourceRoot(container, new WebDavContext(user, serviceLocator, request));
            super.service(request, response);
            if (request.getAttribute(WebDavContext.ROLLBACK_FLAG) != null) {
                serviceLocator.rollback();
            }
            serviceLocator.shutdown();
        } catch (ServletException e) {
            rollback(e);
            throw e;
        } catch (IOException e) {
            rollback(e);
            throw e;
        } catch (Exception e) {
            rollback(e);
            throw new ServletException(e);
        }
    }

    private void rollback(Exception e) {
        serviceLocator.logError(e);
        try {
            serviceLocator.rollback();
            serviceLocator.shutdown();
        } catch (Exception e2) {
            ServiceRegistry.getLogger().log(0, e2);
        }
    }
}
