package com.welrelor.freedom.servlet;

import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.service.UserPreferenceService;
import com.welrelor.freedom.web.HandlerServlet;
import java.io.IOException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Gives the pages' scripts the preferences of the session's user: the JavaScript object
 * <code>preferences</code> of UserPreferenceService.getAllPreferences (keys group_name).
 */
public class PreferencesServlet extends HttpServlet {

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        UserKey key = HandlerServlet.getUserKey(request.getSession(false));
        if (key == null) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        try {
            LocaleServlet.writeScript(response, "preferences", UserPreferenceService.instance.getAllPreferences(key));
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }
}
