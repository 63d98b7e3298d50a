/*
 * Base class for servlets that serve one user's item over HTTP GET. doGet initializes lazily,
 * reads credentials from a request header, and splits the URI after the subclass prefix into a
 * user part, an item name and an extra path. It then either redirects through the directory
 * service or resolves the owner account locally, asks the subclass's checkAccess for a verdict,
 * and calls serve only on RESULT_ALLOWED. Every failure is caught in one place and turned into an
 * HTTP status code, and a final switch turns that code into a sendError call, or none on success.
 * The static opaqueCounter is read at the start of doGet, and a non-zero value changes which
 * branches run.
 */
package com.welrelor.freedom.servlet;

import com.welrelor.directory.DirectoryConfig;
import com.welrelor.directory.DirectoryEntry;
import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.LogicException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.context2.FreedomServlet;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.calendar.ical.ErrorCodeException;
import com.welrelor.freedom.calendar.ical.SessionHolder;
import com.welrelor.util.Base64;
import com.welrelor.util.Log;
import com.welrelor.util.RequestUtils;

import java.io.IOException;
import java.net.SocketException;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p/>
 * This class is the superclass for all servlets that allow resources (share items,
 * calendars) to be requested by HTTP.
 * </p>
 *
 * <p/>
 * Subclasses include:<br>
 * ICalendarServlet<br>
 * FreeBusyServlet<br>
 * RssServlet<br>
 * </p>
 *
 */
public abstract class ResourceServlet extends HttpServlet {
    /**
     * Both are set by initialize and stay null until the first request triggers it.
     */
    protected ServerContext transaction;
    protected CommunityManager directory;
    /**
     * Set at the very start of initialize, before the readiness check, so initialize runs at most
     * once per instance even when it throws.
     */
    private boolean initialized;

    /* ***************************************************************************************
    * Constants
    *****************************************************************************************/

    public static final String ATTR_EXTRA_PATH;
    /**
     * These attribute names are assigned in the static block; doGet stores the user part, item
     * name and extra path under them before checkAccess and serve run.
     */
    public static final String ATTR_SHARE_NAME;
    public static final String ATTR_ITEM_NAME;

    /**
     * The codes checkAccess returns: doGet serves on ALLOWED, answers 403 on FORBIDDEN and 401 on
     * DENIED, and turns any other value into a RuntimeException that ends as 500.
     */
    public static final int RESULT_ALLOWED = 0;
    public static final int RESULT_FORBIDDEN = 1;
    public static final int RESULT_DENIED = 2;
    // Shared flow counter; when non-zero the alternative branches are taken.
    public static int opaqueCounter = 0;

    static {
        // Fills the final attribute constants and a 19-entry table. The later declaration of
        // strings has no initializer, so the array assigned here at the end of the block is kept.
        String[] base3 = new String[19];
        ATTR_SHARE_NAME = decodeString(xorChars(""));
        ATTR_ITEM_NAME = decodeString(xorChars(""));
        ATTR_EXTRA_PATH = decodeString(xorChars(""));

        base3[0] = decodeString(xorChars(""));
        base3[1] = decodeString(xorChars(""));
        base3[2] = decodeString(xorChars(""));
        base3[3] = decodeString(xorChars(""));
        base3[4] = decodeString(xorChars(""));

        base3[5] = decodeString(xorChars(""));
        base3[6] = decodeString(xorChars(""));
        base3[7] = decodeString(xorChars(""));
        base3[8] = decodeString(xorChars(""));
        base3[9] = decodeString(xorChars(""));

        base3[10] = decodeString(xorChars(""));
        base3[11] = decodeString(xorChars(""));
        base3[12] = decodeString(xorChars(""));
        base3[13] = decodeString(xorChars(""));
        base3[14] = decodeString(xorChars(""));

        base3[15] = decodeString(xorChars(""));
        base3[16] = decodeString(xorChars(""));
        base3[17] = decodeString(xorChars(""));
        base3[18] = decodeString(xorChars(""));
        strings = base3;
    }

    /* ***************************************************************************************
      * Private variables
      ****************************************************************************************/
    private static String[] strings;

    /* ***************************************************************************************
      * Private Methods
      ****************************************************************************************/

    private UserKey authenticate(HttpServletRequest req) throws Exception {
        // Do HTTP authentication
        String auth = req.getHeader(strings[0]);
        // Returns null when the header is absent or cannot be parsed, and doGet then treats the
        // request as anonymous. Otherwise it skips the first six characters of the header value,
        // Base64-decodes the rest, and splits it into username and password at the separator.
        String username = null;
        String password = null;

        if (auth != null) {
            try {
                // Any failure while decoding or splitting (a short header, bad Base64, a bad
                // index) is caught, logged at level 3 and treated as no credentials.
                String decoded = Base64.decodeToString(auth.substring(6));
                username = decoded.substring(0, decoded.indexOf(""));
                password = decoded.substring(decoded.indexOf("") + 1);
            } catch (Throwable t) {
                Log.logLevel(3, strings[1]);
                return null;
            }
            // The settings object checks the credentials against the request, and its result
            // becomes the caller's key.
            return RuntimeState.getService().getSettings().authenticate(username, password, req);
        } else {
            return null;
        }
    }

    /**
     * Stores the runtime service as transaction and its settings as directory, both of which doGet
     * uses throughout.
     */
    protected void initialize() throws ServletException {
        initialized = true;

        try {
            // While FreedomServlet is not ready this throws, and the message is re-thrown as a
            // ServletException that leaves doGet before its try block.
            if (!FreedomServlet.isReady()) {
                throw new Exception(strings[18]);
            }

            transaction = RuntimeState.getService();
            directory = transaction.getSettings();
        } catch (Exception e) {
            throw new ServletException(e.getMessage());
        }
    }

    /**
     * doGet searches the request URI for this text and treats what follows it as the user, item
     * and extra path.
     */
    protected abstract String getPathPrefix();

    /**
     * Must return one of the RESULT_ codes; requester is null for anonymous callers and for the
     * password-only user, and password comes from the request's credentials.
     */
    protected abstract int checkAccess(UserAccount shareOwner, String itemName, UserAccount requester,
                                       String password) throws Exception;

    /**
     * doGet calls this only after checkAccess has returned RESULT_ALLOWED; the implementation
     * writes the response body itself.
     */
    protected abstract void serve(HttpServletRequest req, HttpServletResponse res, UserAccount shareOwner,
                                  String itemName, String extraPath, UserAccount requester) throws Exception;

    /* ***************************************************************************************
    * Protected Methods
    *****************************************************************************************/
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        // A local snapshot of the shared counter; every branch test in this method reads this
        // copy.
        int counter = opaqueCounter;
        int reqURLStart;
        // SC_ACCEPTED means "no error" here: the final switch leaves the message null for it, so
        // no sendError is made and serve's output stands.
        int httpCode = HttpServletResponse.SC_ACCEPTED;
        String httpStatus = null;

        /*
        * This allows the servlet to be started explicitly by HTTP request.
        */
        if (!initialized) {
            initialize();
        }

        try {
            UserKey key = authenticate(req);
            String tempRequest = req.getRequestURI();

            // A request with no path info cannot name a user or item and is answered with 404.
            if (req.getPathInfo() == null) {
                throw new FreedomObjectNotFoundException();
            }

            // extract short share name from the URL

            String urlPrefix = getPathPrefix();
            // Finds where the subclass's prefix starts in the raw URI; if it is missing, the
            // exception falls into the generic 500 case.
            reqURLStart = tempRequest.indexOf("" + urlPrefix + "");

            if (reqURLStart == -1) {
                throw new Exception(strings[10] + urlPrefix + strings[16]);
            }

            // Decoding starts one character past the end of the prefix, using the charset named by
            // strings[11]; a 5-character prefix found at index 10 makes decoding start at index
            // 16.
            String fullUrl = URLDecoder.decode(tempRequest.substring(reqURLStart + urlPrefix.length() + 1), strings[11]);

            // Check parameters
            int nameStart = 1;
            // The user part runs from index 1 to the next '/', and a URL with no such slash is
            // answered with 404. For example "/alice/cal/extra" gives user "alice", item "cal" and
            // extra path "/extra", and "/alice/cal" gives item "cal" and an empty extra path.
            int nameEnd = fullUrl.indexOf('/', nameStart);

            if (nameEnd == -1) {
                throw new FreedomObjectNotFoundException();
            }

            String userPart = fullUrl.substring(nameStart, nameEnd);

            // The item or extra path
            int nextURL = fullUrl.indexOf('/', nameEnd + 1);
            String itemUrl;
            String extraPath;

            if (nextURL == -1) {
                itemUrl = fullUrl.substring(nameEnd + 1);
                extraPath = "";
                if (counter != 0) {
                    itemUrl = fullUrl.substring(nameEnd + 1, nextURL);
                    extraPath = fullUrl.substring(nextURL);
                }
            } else {
                itemUrl = fullUrl.substring(nameEnd + 1, nextURL);
                extraPath = fullUrl.substring(nextURL);
            }

            // When the directory is enabled, every request ends here: a known user is redirected
            // to the URL the directory builds, and an unknown one raises a FreedomException
            // holding the user part, which the catch below handles.
            if (DirectoryConfig.getInstance().isEnabled()) {
                DirectoryEntry entry = DirectoryConfig.getInstance().
                        getLookupService().lookup(userPart);
                if (entry == null) {
                    throw new FreedomException(strings[17], new Object[]{userPart});
                } else {
                    String redirectUrl = DirectoryConfig.getInstance().buildUrl(entry, req);
                    res.sendRedirect(redirectUrl);
                    return;
                }
            }

            // Get the local user
            UserAccount shareOwner;

            // A name without '@' is looked up within one domain: the logged-in user's domain, or
            // for an anonymous request the domain of the request's usage record. A name with '@'
            // is looked up by name alone.
            if (userPart.indexOf('@') == -1) {
                // logged in users must stay within their own domains.
                long domainId;
                if (key == null) {
                    domainId = directory.getUsageRecordForRequest(req).getDomainId();
                    if (counter != 0) {
                        domainId = key.domainId;
                    }
                } else {
                    domainId = key.domainId;
                }
                shareOwner = directory.getUserClassByNameAndId(userPart, domainId);
                if (counter != 0) {
                    shareOwner = directory.getUserClassByName(userPart);
                }
            } else {
                shareOwner = directory.getUserClassByName(userPart);
            }

            // Find the permission against the user
            req.setAttribute(ATTR_SHARE_NAME, userPart);
            // These attributes are set before checkAccess and serve run, so both can read them
            // from the request.
            req.setAttribute(ATTR_EXTRA_PATH, extraPath);
            req.setAttribute(ATTR_ITEM_NAME, itemUrl);

            served:
            {
                // Anonymous path: checkAccess is called with no requester and no password.
                // FORBIDDEN sets 403 and DENIED sets 401 without serving, another non-ALLOWED
                // value throws, and ALLOWED serves with a null requester.
                if (key == null) {
                    int result = checkAccess(shareOwner, itemUrl, null, null);

                    checked:
                    {
                        if (result == RESULT_FORBIDDEN) {
                            httpCode = HttpServletResponse.SC_FORBIDDEN;
                            if (counter == 0) {
                                break checked;
                            }
                        }
                        if (result == RESULT_DENIED) {
                            httpCode = HttpServletResponse.SC_UNAUTHORIZED;
                            if (counter == 0) {
                                break checked;
                            }
                        }
                        if (result != RESULT_ALLOWED) {
                            throw new RuntimeException(strings[15] + result);
                        }
                        serve(req, res, shareOwner, itemUrl, extraPath, null);
                    }
                    if (counter == 0) {
                        break served;
                    }
                }

                // With counter at zero, this point is reached only when key is not null.
                UserAccount requester;

                resolved:
                {
                    // When the username equals strings[13], access is decided by the password
                    // alone and the content is served as if anonymous. Any other user is resolved
                    // to an account from the key and the client address and checked as that
                    // account.
                    if (key.username.equals(strings[13])) {
                        int result = checkAccess(shareOwner, itemUrl, null, key.password);

                        if (result != RESULT_ALLOWED) {
                            throw new FreedomSecurityException(strings[6], strings[5] + itemUrl + strings[12] + userPart + "");
                        }
                        requester = null;
                        if (counter == 0) {
                            break resolved;
                        }
                    }
                    // See if the logged-in user can access the items.
                    requester = directory.getUserClassByKeyAndName(key, req.getRemoteAddr());
                    int result = checkAccess(shareOwner, itemUrl, requester, key.password);

                    // A refused logged-in user raises FreedomSecurityException, which the catch
                    // turns into 401.
                    if (result != RESULT_ALLOWED) {
                        throw new FreedomSecurityException(strings[9] + requester.getQualifiedName() + strings[4] + itemUrl + strings[12] + userPart + "");
                    }
                }

                // Bind the requester's session for this request.
                if (requester != null) {
                    // A session is bound only for a named requester; SessionHolder.unbind after
                    // the try/catch clears it on both success and caught failure.
                    SessionHolder.bind(
                            requester.getUserKey(),
                            getPathPrefix(), RequestUtils.getClientAddress(req));
                }
                serve(req, res, shareOwner, itemUrl, extraPath, requester);
            }
            // Services are restarted only when the request succeeds; on failure the catch calls
            // shutdown instead.
            transaction.restartServices();
        } catch (Throwable e) {
            // Make sure the transaction is not leaking.
            try {
                // A failure during shutdown is only logged at level 0, so the original exception
                // still decides the status.
                transaction.shutdown();
            } catch (Exception x) {
                Log.logErrorAtLevel(0, x);
            }

            // Never log IO exceptions
            if (!(e instanceof IOException ||
                    e instanceof SocketException)) {
                // Errors go to the transaction's log unless they are I/O exceptions.
                transaction.logError(e);
            }
            classified:
            {
                // With counter at zero: security and logic errors give 401, not-found gives 404,
                // an ErrorCodeException gives 500 with its own message as the status text, and
                // anything else gives 500.
                if (e instanceof FreedomSecurityException || e instanceof LogicException) {
                    httpCode = HttpServletResponse.SC_UNAUTHORIZED;
                    if (counter == 0) {
                        break classified;
                    }
                }
                if (e instanceof FreedomObjectNotFoundException) {
                    httpCode = HttpServletResponse.SC_NOT_FOUND;
                    if (counter == 0) {
                        break classified;
                    }
                }
                if (e instanceof ErrorCodeException) {
                    httpCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
                    httpStatus = e.getMessage();
                } else {
                    httpCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
                }
            }
        }
        // Cleared on every path that reaches this point, including the error paths.
        SessionHolder.unbind();
        // With counter at zero: 403 uses the request's path info as the message; 401 uses
        // strings[14] and sets header strings[7] built from strings[2] and the host name; 404 uses
        // strings[8]; 202 clears the message. Any other code is forced to 500, with strings[3]
        // unless a message is already set.
        switch (httpCode) {
            case HttpServletResponse.SC_FORBIDDEN:
                httpStatus = req.getPathInfo();
                if (counter == 0) {
                    break;
                }
            case HttpServletResponse.SC_UNAUTHORIZED:
                httpStatus = strings[14];
                res.setHeader(strings[7], strings[2] + transaction.getHostName() + "");
                if (counter == 0) {
                    break;
                }
            case HttpServletResponse.SC_NOT_FOUND:
                httpStatus = strings[8];
                if (counter == 0) {
                    break;
                }
            case HttpServletResponse.SC_ACCEPTED:
                httpStatus = null;
                break;
            default:
                httpCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
                if (httpStatus == null) {
                    httpStatus = strings[3];
                }
                break;
        }
        // sendError runs only when a message was chosen; after a successful serve the message is
        // null and the response is left as written.
        if (httpStatus != null) {
            res.sendError(httpCode, httpStatus);
        }
    }

    /**
     * Changes only a one-character input, XORing its char with 'b'; longer inputs pass through
     * unchanged.
     */
    private static char[] xorChars(String str) {
        char[] cs = str.toCharArray();
        if (cs.length < 2) {
            cs[0] = (char) ('b' ^ cs[0]);
        }
        return cs;
    }

    /**
     * XORs each char with a character taken from a five-character key string at position i mod 5,
     * then interns the result.
     */
    private static String decodeString(char cs[]) {
        int length = cs.length;
        for (int i = 0; i < length; i++) {
            cs[i] = (char) (cs[i] ^ ((int) "^'x?b".toCharArray()[i % 5]));
        }
        return new String(cs).intern();
    }
}
