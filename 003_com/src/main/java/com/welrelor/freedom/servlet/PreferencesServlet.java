package com.welrelor.freedom.servlet;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.freedom.service.UserPreferenceService;
import com.welrelor.freedom.web.BaseServlet;
import java.io.IOException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Gives the pages' scripts the preferences of the session's user (the UserEntry that the login
 * stores, taken as its account's UserKey): the JavaScript object <code>preferences</code> of
 * UserPreferenceService.getAllPreferences (keys group_name).
 */
public class PreferencesServlet extends HttpServlet {

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        HttpSession session = request.getSession(false);
        UserEntry user = session == null ? null : (UserEntry) session.getAttribute(BaseServlet.userKeyAttr);
        if (user == null) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        ServerContext context = ServiceRegistry.getContext();
        try {
            UserKey key;
            try {
                key = context.getSecurityManager().findUserByInfo(user).getUserKey();
            } finally {
                // ends the thread's read of the account, as the older server's servlets end theirs
                context.commit();
            }
            LocaleServlet.writeScript(response, "preferences", UserPreferenceService.instance.getAllPreferences(key));
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }
}
