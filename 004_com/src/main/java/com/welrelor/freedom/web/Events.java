package com.welrelor.freedom.web;

import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.mail2.PreferenceService;
import com.welrelor.freedom.web2.BaseServlet;

import javax.servlet.http.HttpSession;

/**
 * The preferences of the user of a session, as the preference tags print them. A name is the
 * preference's group and its name joined by an underscore ("web_timezone": group "web", name
 * "timezone"), as the older server's BaseServlet reads them.
 */
public class Events {

    public static String getPreference(HttpSession session, String name) throws Exception {
        return getPreference(session, name, null, null);
    }

    /**
     * The user's preference, else the configuration setting cfg, else def.
     */
    public static String getPreference(HttpSession session, String name, String cfg, String def)
        throws Exception {
        UserKey key = (UserKey) session.getAttribute(BaseServlet.userKeyAttr);
        int sep = name.indexOf('_');
        return PreferenceService.instance.getUserPreferenceOrConfiguration(key,
            name.substring(0, sep), name.substring(sep + 1), cfg, def);
    }
}
