package com.welrelor.freedom.web2;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.ACLDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FreedomFileEntry;
import com.welrelor.freedom.common.StringSearchParameter;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.files.Messages;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.mail2.ContactService;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.web.DatumFactory;
import com.welrelor.freedom.web.DatumSortComparator;
import com.welrelor.freedom.web.RequestParams;
import com.welrelor.freedom.web.SessionException;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.CodedException;
import com.welrelor.util.StreamCopier;
import com.multipart.FilePart;
import com.multipart.MultipartParser;
import com.multipart.Part;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Base of the servlets of com.welrelor.freedom.web that work through a request handler: each
 * request gets a new handler from createHandler, which reads the request parameters (as a
 * RequestParams) and runs the action named by the Action parameter. The web classes import it by
 * name: com.welrelor.freedom.web.BaseServlet is 001's base of the page handlers, which the build
 * keeps, and this one rests on the newer server's classes (ServerContext, UserAccount, Datum).
 */
public abstract class BaseServlet extends HttpServlet {
    public final static String actionParam = "Action";
    public final static String blockStartParam = "BlockStart";
    public final static String blockSizeParam = "BlockSize";
    /**
     * The parameter that carries an access list in its string form (ACLDatum.writeToString).
     */
    public final static String aclParam = "ACL";
    public final static String userKeyAttr = "Base_UserKey";
    public final static String messageAttr = "Base_InfoMessage";
    public final static String messageArgsAttr = "Base_InfoMessageArgs";
    public final static String cacheAttr = "Base_Cache";
    public final static String touchedAttr = "Base_Touched";
    public final static String folderChangedAttr = "Base_FolderChanged";
    /**
     * The page shown after logout (the exit page of 001's BaseServlet).
     */
    public final static String logoutPage = "/Exit.jsp";
    /**
     * Session attributes of the folder roots, by datum kind (0 mail, 1 calendar, 2 message
     * board, 3 contacts, 4 files; see DatumFactory).
     */
    public final static String[] rootAttrs = { "Base_MailRoot", "Base_CalendarRoot",
        "Base_BoardRoot", "Base_ContactsRoot", "Base_FilesRoot" };

    /**
     * Stays 0; the loops and switches of the web classes go on while it is 0.
     */
    public static int controlFlag;
    public static ServerContext serverContext;
    protected static AbstractLogger logger;
    /**
     * Upload limit in bytes, from Security.MaxFileUploadSize (megabytes, 50 when unset).
     */
    public static int maxFileUploadSize;
    /**
     * Orders the children of a folder for the lists: by name, ascending.
     */
    public static Comparator sortComparator = new DatumSortComparator();
    public static Object setupWizardUser;
    public static Object upgradeWizardUser;

    protected abstract BaseHandler createHandler();

    /**
     * The mode of the servlet; servlets that check one override it.
     */
    protected int getMode() throws Exception {
        return 0;
    }

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        configure(config);
    }

    /**
     * Called once by init; subclasses that read their configuration override it and call it first.
     */
    public void configure(ServletConfig config) throws ServletException {
        serverContext = RuntimeContext.getContext();
        logger = RuntimeContext.getLogger();
        maxFileUploadSize =
            serverContext.getConfigStore().getInt("Security.MaxFileUploadSize", 50) * 1024 * 1024;
    }

    public ServletContext getContext() {
        return getServletContext();
    }

    protected void service(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException {
        BaseHandler handler = createHandler();
        handler.setRequest(req);
        handler.response = res;
        try {
            handler.dispatch(req.getParameter(actionParam));
        } catch (ServletException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            logger.logException(0, e);
            throw new ServletException(e.getMessage(), e);
        }
    }

    /**
     * Marks the session as changed (the time of the change), after its settings change.
     */
    public static void touchSession(HttpSession session) {
        session.setAttribute(touchedAttr, new Long(System.currentTimeMillis()));
    }

    public static String getSessionValue(HttpSession session, String key) {
        return (String) session.getAttribute(key);
    }

    /**
     * The locale code of the user of the session, as Messages keeps it.
     */
    public static String getLocale(HttpSession session) throws Exception {
        return Messages.getLocaleFor((UserKey) session.getAttribute(userKeyAttr));
    }

    /**
     * The locale code of the user of the request's session.
     */
    public static String getLocale(HttpServletRequest request) throws Exception {
        return getLocale(request.getSession());
    }

    /**
     * The code under which the message texts of the session's user are kept (their locale).
     */
    public static String getMessageId(HttpSession session) throws Exception {
        return getLocale(session);
    }

    public static void setSessionAttribute(HttpSession session, String key, String value) {
        session.setAttribute(key, value);
    }

    /**
     * Handles one request of a BaseServlet: reads its parameters, keeps values in the session,
     * and forwards to the page that shows the result.
     */
    public abstract class BaseHandler extends RequestParams {
        protected HttpServletResponse response;

        /**
         * Runs the action named by the Action parameter (null when there is none).
         */
        protected abstract void dispatch(String action) throws Exception;

        protected void forward(String page) throws Exception {
            getContext().getRequestDispatcher(page).forward(request, response);
        }

        protected Object getSessionAttribute(String key) throws Exception {
            return getSessionAttribute(key, true);
        }

        protected Object getSessionAttribute(String key, boolean required) throws Exception {
            Object value = getSession().getAttribute(key);
            if (required && value == null) {
                throw new SessionException(key);
            }
            return value;
        }

        protected void setSessionAttribute(String key, Object value) throws Exception {
            getSession().setAttribute(key, value);
        }

        protected void removeSessionAttribute(String key) throws Exception {
            getSession().removeAttribute(key);
        }

        protected UserKey currentKey() throws Exception {
            return (UserKey) getSessionAttribute(userKeyAttr);
        }

        protected UserAccount currentUser() throws Exception {
            return serverContext.getServerConfig().getAccount(currentKey());
        }

        protected String getLocale() throws Exception {
            return BaseServlet.getLocale(getSession());
        }

        /**
         * The first entry of the page of a list that the request asks for (0 when not given).
         */
        protected int getStartOffset() throws Exception {
            return getIntWithFlag(blockStartParam, false);
        }

        /**
         * The number of entries of a page of a list that the request asks for (0 when not given).
         */
        protected int getPageSize() throws Exception {
            return getIntWithFlag(blockSizeParam, false);
        }

        protected int getMaxUploadSize() {
            return maxFileUploadSize;
        }

        /**
         * Saves the files uploaded with the request (multipart) in the given folder of the user's
         * files, and gives their names.
         */
        protected String[] saveUploadedFiles(String folder) throws Exception {
            MultipartParser parser = new MultipartParser(request, getMaxUploadSize());
            ArrayList names = new ArrayList();
            Part part;
            while ((part = parser.readNextPart()) != null) {
                if (part.isFile() && ((FilePart) part).getFileName() != null) {
                    String name = ((FilePart) part).getFileName();
                    OutputStream out =
                        serverContext.getFileSystem().openOutput(currentUser(), folder + '/' + name);
                    try {
                        ((FilePart) part).writeTo(out);
                    } finally {
                        out.close();
                    }
                    names.add(name);
                }
            }
            return (String[]) names.toArray(new String[names.size()]);
        }

        /**
         * Sets the message (a key of the message texts) that the page shows.
         */
        protected void addMessage(String key) {
            addMessage(key, new Object[0]);
        }

        protected void addMessage(String key, Object arg) {
            addMessage(key, new Object[] { arg });
        }

        protected void addMessage(String key, Object arg1, Object arg2) {
            addMessage(key, new Object[] { arg1, arg2 });
        }

        protected void addMessage(String key, Object[] args) {
            request.setAttribute(messageAttr, key);
            request.setAttribute(messageArgsAttr, args);
        }

        /**
         * Tells the page that the folder tree changed, so that it shows it anew.
         */
        public void onFolderTreeChanged() {
            request.setAttribute(folderChangedAttr, Boolean.TRUE);
        }

        /**
         * Values kept in the session for later requests (lists and pagers), by name and id.
         */
        protected Object getCached(String name, Object id) throws Exception {
            return cache().get(name + '.' + id);
        }

        protected void putCached(String name, Object id, Object value) throws Exception {
            cache().put(name + '.' + id, value);
        }

        /**
         * Drops the values kept by putCached, so that the next requests load them anew.
         */
        protected void clearCaches() throws Exception {
            removeSessionAttribute(cacheAttr);
        }

        private Hashtable cache() throws Exception {
            Hashtable cache = (Hashtable) getSessionAttribute(cacheAttr, false);
            if (cache == null) {
                cache = new Hashtable();
                setSessionAttribute(cacheAttr, cache);
            }
            return cache;
        }

        /**
         * The text that tells of an error: its message, or the exception itself when it has none.
         */
        protected String describeError(Exception e) {
            String message = e.getMessage();
            return message == null ? e.toString() : message;
        }

        /**
         * The names of the entries of a folder of the user's files that the account may see.
         */
        protected String[] getPermittedNames(UserAccount account, String path) throws Exception {
            FreedomFileEntry[] entries = serverContext.getFileSystem().listEntries(account, path);
            String[] names = new String[entries.length];
            for (int i = 0; i < entries.length; i++) {
                names[i] = entries[i].getName();
            }
            return names;
        }

        /**
         * The paths of the entries of a folder of the current user's files.
         */
        protected String[] listChildPaths(String path) throws Exception {
            String[] names = getPermittedNames(currentUser(), path);
            for (int i = 0; i < names.length; i++) {
                names[i] = path + '/' + names[i];
            }
            return names;
        }

        /**
         * Sends a file of the current user's files as the response, under the given name; access
         * is the disposition (shown in the page, or saved as an attachment).
         */
        protected void redirectWithName(String access, String path, String name) throws Exception {
            response.setHeader("Content-Disposition", access + "; filename=\"" + name + '"');
            response.setContentLength((int) serverContext.getFileSystem().getSize2(currentUser(), path));
            InputStream in = serverContext.getFileSystem().openInput(currentUser(), path);
            try {
                OutputStream out = response.getOutputStream();
                StreamCopier.copyStream(in, out);
                out.flush();
            } finally {
                in.close();
            }
        }

        /**
         * The search term that a text parameter gives: its text, matched in the way that the
         * second parameter names (a StringSearchParameter.MATCH_TYPE_ value, 0 when not given);
         * null when the text is not given.
         */
        protected StringSearchParameter getStringOrDefault(String name, String matchTypeName)
            throws Exception {
            String text = getStringWithFlag(name, false);
            if (text == null) {
                return null;
            }
            return new StringSearchParameter(text, getIntWithFlag(matchTypeName, false));
        }

        /**
         * Reads the access list that the request carries into the given one, and gives it back.
         */
        protected ACLDatum readAcl(ACLDatum acl) throws Exception {
            acl.readFromString(getStringWithFlag(aclParam, false));
            return acl;
        }

        /**
         * Hides a parameter of the request from the rest of the request (the page forwarded to
         * included), once the handler has taken its value.
         */
        protected void clearParameter(final String name) {
            request = new HttpServletRequestWrapper(request) {
                public String getParameter(String n) {
                    return n.equals(name) ? null : super.getParameter(n);
                }

                public String[] getParameterValues(String n) {
                    return n.equals(name) ? null : super.getParameterValues(n);
                }
            };
        }

        /**
         * The name of the view that the request asks for: the last part of its servlet path,
         * without its extension.
         */
        protected String getMode() {
            String path = request.getServletPath();
            path = path.substring(path.lastIndexOf('/') + 1);
            int dot = path.lastIndexOf('.');
            return dot < 0 ? path : path.substring(0, dot);
        }

        /**
         * Loads the folder tree of the given kind anew from its service and keeps it in the
         * session, after its folders changed (the handlers reload the contacts folders, kind 3).
         */
        protected void reloadFolder(int kind) throws Exception {
            Datum root;
            switch (kind) {
            case 3:
                root = ContactService.instance.getTreeFolders(currentKey());
                break;
            default:
                throw new CodedException(3, DatumFactory.typeName(kind));
            }
            setSessionAttribute(rootAttrs[kind], root);
        }

        protected Datum getRootFolder(int kind) throws Exception {
            return (Datum) getSessionAttribute(rootAttrs[kind]);
        }

        /**
         * The folder of the given kind with the given id, or null.
         */
        public Datum getFolder(long id, int kind) throws Exception {
            return getRootFolder(kind).getChildByID(id);
        }
    }
}
