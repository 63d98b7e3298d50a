/*
 * Serves a user's free/busy data as a subclass of ResourceServlet, whose doGet calls
 * getPathPrefix, checkAccess and serve in that order. checkAccess lets resource accounts through
 * at once; for anyone else it reads a per-user preference and compares it, ignoring case, with a
 * fixed value. serve has the calendar service write the owner's free/busy stream into a string
 * buffer, logs it, then sends it with a fixed content type. The strings table is built once at
 * class load by the two private helpers at the end of the class.
 */
package com.welrelor.freedom.servlet;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.service.CalendarService;
import com.welrelor.freedom.service.UserPreferenceService;
import com.welrelor.util.Log;

import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The free-busy servlet publishes a user's free/busy data.
 */
public class FreeBusyServlet extends ResourceServlet {
    /**
     * Built once at class load by running each literal through xorChars and then decodeString; the
     * methods below use its entries only by index.
     */
    private static String[] strings = {
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars(""))
    };

    /* ***************************************************************************************
     * Protected methods, override ResourceServlet
     ****************************************************************************************/
    /**
     * @see ResourceServlet#getPathPrefix()
     */
    @Override
    protected String getPathPrefix() {
        return strings[2];
    }

    /**
     * Should freebusy info be published?  Returns ALLOWED for resources
     * or when the owner's preference allows it.
     *
     * @see ResourceServlet#checkAccess(UserAccount, String, UserAccount, String)
     */
    @Override
    protected int checkAccess(UserAccount target, String itemName, UserAccount requester, String password)
            throws Exception {
        if (target.isResource()) {
            return ResourceServlet.RESULT_ALLOWED;
        }

        // Looks up the owner's preference named by strings[3], passing strings[5] as the further
        // argument the preference service takes.
        String allowFB = UserPreferenceService.instance.getUserPreference(target.getUserKey(), strings[3], strings[5]);

        boolean publishBusy = false;

        // A null preference, or any value that does not equal strings[4] ignoring case, leaves
        // publishBusy false, so the method returns RESULT_FORBIDDEN and doGet answers 403.
        if (allowFB != null && allowFB.equalsIgnoreCase(strings[4])) {
            publishBusy = true;
        }

        if (publishBusy) {
            return ResourceServlet.RESULT_ALLOWED;
        } else {
            return ResourceServlet.RESULT_FORBIDDEN;
        }
    }

    /**
     * Writes the owner's free/busy data.
     */
    @Override
    protected void serve(HttpServletRequest req, HttpServletResponse res, UserAccount shareOwner, String itemUrl,
            String extraPath, UserAccount requester) throws Exception {
        UserKey owner = shareOwner.getUserKey();

        // The stream is collected in memory so the same text can be logged and then printed at
        // once; if publishing throws, nothing has been written to the response and doGet's error
        // handling takes over.
        StringWriter out = new StringWriter();

        CalendarService.instance.publishFreeBusyStream(owner, out);

        String data = out.toString();

        // Logs the whole free/busy body at level 2, prefixed by strings[0].
        Log.logLevel(2, strings[0] + data);

        res.setContentType(strings[1]);
        res.getWriter().print(data);
    }

    /**
     * Changes only a one-character input, XORing its single char with '#'; inputs of two or more
     * characters are returned as they are.
     */
    private static char[] xorChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length < 2) {
            chars[0] = (char) ('#' ^ chars[0]);
        }

        return chars;
    }

    /**
     * XORs each char with a key picked by its position mod 5, cycling 5, 32, 18, 86, 35; for
     * example index 7 gives 7 % 5 = 2 and so key 18. Interning lets equal decoded strings share
     * one instance.
     */
    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 5;
                    break;
                case 1:
                    key = 32;
                    break;
                case 2:
                    key = 18;
                    break;
                case 3:
                    key = 86;
                    break;
                default:
                    key = 35;
                    break;
            }

            chars[i] = (char) (chars[i] ^ key);
        }

        return (new String(chars)).intern();
    }
}
