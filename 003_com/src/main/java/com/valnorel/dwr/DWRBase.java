/*
 * Base for the DWR remoting classes. It gives them the request and session of the current call,
 * the logged-in user's key and account, and a shared bracket around each call. Subclass methods
 * call pre() first, do their work in a try block, call handleThrowable on failure and rethrow, and
 * call post() in finally. Every session and request helper relies on the WebContext of the DWR
 * call in progress.
 */
package com.valnorel.dwr;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.web.QueryException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.directwebremoting.WebContextFactory;

public abstract class DWRBase {

    /**
     * Fetched once per instance, when the instance is constructed.
     */
    protected ServerContext server = RuntimeState.getService();
    
    protected HttpServletRequest getHttpServletRequest() {
        return WebContextFactory.get().getHttpServletRequest();
    }
    
    protected HttpSession getSession() throws Exception {
        // false means no session is created; a missing session is reported as a QueryException.
        HttpSession session = WebContextFactory.get().getSession(false);
        if (session == null) throw new QueryException(strings[0]);
        return session;
    }

    protected Object getSessionAttribute(String attributeKey) throws Exception {
        return getSessionAttribute(attributeKey, true);
    }
    
    /**
     * With required set, a missing attribute raises the same QueryException as a missing session;
     * otherwise null is returned.
     */
    protected Object getSessionAttribute(String attributeKey, boolean required) throws Exception {
        Object value = getSession().getAttribute(attributeKey);
        if (required && value == null) {
            throw new QueryException(strings[0]);
        }
        return value;
    }
    
    /**
     * This is a required lookup, so it throws rather than returning null; a value of another type
     * fails the cast with ClassCastException.
     */
    protected UserKey getUserKey() throws Exception {
        return (UserKey)getSessionAttribute(strings[1]);
    }

    protected UserAccount getUser() throws Exception {
        return server.getSettings().getUser(getUserKey());
    }
    
    /**
     * Called before each remote method's body; sets the server state to 2.
     */
    protected void pre() throws Exception {
        server.setState(2);
    }

    protected void post() throws Exception {
        server.restartServices();
    }

    /**
     * Runs before the subclass rethrows t: the server is shut down first, then the error is
     * logged.
     */
    protected void handleThrowable(Throwable t) throws Exception {
        server.shutdown();
        server.logError(t);
    }
    // when non-zero, the loops of the DWR classes end after their first pass
    public static int stopFlag = 0;
    /**
     * Same char-array and XOR scheme as the other classes, with this class's own key chars.
     */
    private static char[] splitChars(String encodedString) {
        char[] chars = encodedString.toCharArray();
        if (chars.length<2) chars[0] = (char)(chars[0]^'m');
        return chars;
    }

    private static String decodeString(char[] chars) {
        for (int i=0, len=chars.length;i<len;i++) {
            switch (i%5) {
                case 0:
                    chars[i] = (char)(chars[i]^'\006');
                    break;
                case 1:
                    chars[i] = (char)(chars[i]^'\017');
                    break;
                case 2:
                    chars[i] = (char)(chars[i]^'F');
                    break;
                case 3:
                    chars[i] = (char)(chars[i]^'[');
                    break;
                default:
                    chars[i] = (char)(chars[i]^'m');
            }
        }
        return new String(chars).intern();
    }
    /**
     * Index 0 is the message for a missing session or attribute, and index 1 is the session key
     * under which the user's key is stored.
     */
    private static String[] strings = {decodeString(splitChars("")),
                                       decodeString(splitChars(""))};
}
