package com.welrelor.freedom.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.ACLDatum;
import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FileSystemDatum;
import com.welrelor.freedom.common.MailFolderDatum;
import com.welrelor.freedom.common.MessageBoardDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.context2.MessageCatalog;
import com.welrelor.freedom.service.UserPreferenceService;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.LocalizedException;
import com.welrelor.util.RequestParamReader;
import com.welrelor.util.SettingsReader;
import com.welrelor.util.UncheckedWrapperException;
import com.welrelor.util.StreamCopier;

/**
 * Base of the handler servlets that api.NewUserSetup.createFolderHandlers() registers and
 * DispatchServlet serves (the 003 handler servlets name it BaseServlet; that name stands for
 * 001's handler base, another class, which is no servlet). The parameter and attribute names
 * are those of 001's handler base. Each request is served by a new RequestHandler from
 * createHandler(): it reads the action parameter, passes it to dispatch, then shows the view
 * that the action chose. The session values that the login (FolderHandler) stores are found by
 * their type.
 */
public abstract class HandlerServlet extends HttpServlet {
	/** Control-flow flag, always 0. */
	public static int debugFlag;
	/** Control-flow flag, always 0. */
	public static int flowFlag;
	/** The server's services, set by the boot servlet. */
	public static ServerContext appContext;
	public static AbstractLogger logger;
	/** Hosts that the system user registers the server and its licence with, when set. */
	public static String registrationHost;
	public static String licenseRegistrationHost;
	/** The page shown after logout. */
	public static String logoutView = "/Exit.jsp";
	/** Group of the users' web preferences. */
	public static String webPreferenceGroup = "web";
	/** Orders folder children by display name. */
	public static Comparator childComparator = new Comparator() {
		public int compare(Object a, Object b) {
			return String.valueOf(((Datum) a).getName()).compareToIgnoreCase(String.valueOf(((Datum) b).getName()));
		}
	};
	public final static String messagesAttr = "Base_InfoMessage";
	public final static String errorAttr = "Base_ErrorMessage";
	public final static String treeChangedAttr = "istreechanged";
	public final static String actionParam = "Action";
	public final static String idItemParam = "IDItem";
	public final static String blockStartParam = "BlockStart";
	private final static String listAttrPrefix = "HandlerServlet.list.";
	private int uploadLimit = 10 * 1024 * 1024;

	protected abstract RequestHandler createHandler();

	/** Set-up of the handler servlet, called from init(ServletConfig). */
	public void initialize(ServletConfig config) throws ServletException {
		String limit = config.getInitParameter("maxFileUploadSize");
		if (limit != null)
			uploadLimit = Integer.parseInt(limit.trim());
	}

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		initialize(config);
	}

	public int getUploadLimit() {
		return uploadLimit;
	}

	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		createHandler().handle(request, response);
	}

	public static void setSessionAttribute(HttpSession session, String name, Object value) {
		session.setAttribute(name, value);
	}

	public static Object getSessionAttribute(HttpSession session, String name, boolean required)
			throws LocalizedException {
		Object value = session == null ? null : session.getAttribute(name);
		if (value == null && required)
			throw new LocalizedException("no session value " + name);
		return value;
	}

	/** The first session value of the given type (the login stores one of each). */
	static Object findSessionValue(HttpSession session, Class type) {
		if (session == null)
			return null;
		Enumeration names = session.getAttributeNames();
		while (names.hasMoreElements()) {
			Object value = session.getAttribute((String) names.nextElement());
			if (type.isInstance(value))
				return value;
		}
		return null;
	}

	public static UserKey getUserKey(HttpSession session) {
		return (UserKey) findSessionValue(session, UserKey.class);
	}

	public static String getUserLanguage(HttpSession session) {
		UserKey key = getUserKey(session);
		try {
			return key == null ? MessageCatalog.getDefaultLocale() : MessageCatalog.getUserLocaleName(key);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static Locale getUserLocale(HttpSession session) {
		return MessageCatalog.parseLocale(getUserLanguage(session));
	}

	public static String getUserPreference(HttpSession session, String group, String name, String defValue)
			throws Exception {
		UserKey key = getUserKey(session);
		if (key == null)
			return defValue;
		String value = UserPreferenceService.instance.getUserPreference(key, group, name);
		return value == null ? defValue : value;
	}

	public static String getPreference(HttpSession session, String name) throws Exception {
		return getUserPreference(session, webPreferenceGroup, name, null);
	}

	/** The root of the user's tree of the given type: 0 mail, 1 calendar, 2 message board, 3 contacts, 4 files. */
	public static Datum getRootDatum(HttpSession session, int type) {
		Class[] types = { MailFolderDatum.class, CalendarDatum.class, MessageBoardDatum.class,
				ContactsFolderDatum.class, FileSystemDatum.class };
		return (Datum) findSessionValue(session, types[type]);
	}

	public static Datum getDatum(HttpSession session, long id, int type) throws LocalizedException {
		Datum root = getRootDatum(session, type);
		Datum datum = root == null ? null : root.getId() == id ? root : root.getChildByID(id);
		if (datum == null)
			throw new LocalizedException("no folder " + id);
		return datum;
	}

	/** Serves one request: reads the action and passes it to dispatch, then shows the chosen view. */
	public abstract class RequestHandler {
		protected HttpServletRequest request;
		protected HttpServletResponse response;
		protected HttpSession session;
		private String view;
		private String redirectUrl;
		private StringBuffer redirectParams;
		private boolean responseDone;

		protected abstract void dispatch(String actionName) throws Exception;

		void handle(HttpServletRequest request, HttpServletResponse response)
				throws ServletException, IOException {
			this.request = request;
			this.response = response;
			this.session = request.getSession(false);
			String action = request.getParameter(actionParam);
			try {
				dispatch(action == null ? "" : action);
			} catch (Exception e) {
				if (view == null)
					throw e instanceof ServletException ? (ServletException) e : new ServletException(e);
				request.setAttribute(errorAttr, formatError(e));
			}
			if (responseDone)
				return;
			if (redirectUrl != null) {
				response.sendRedirect(response.encodeRedirectURL(redirectUrl
						+ (redirectParams == null ? "" : redirectParams.toString())));
			} else if (view != null) {
				RequestDispatcher rd = request.getRequestDispatcher(view);
				rd.forward(request, response);
			}
		}

		public HttpSession getSession() {
			if (session == null)
				session = request.getSession(true);
			return session;
		}

		public UserKey getUserKey() {
			return HandlerServlet.getUserKey(getSession());
		}

		public UserAccount getUserMgr() throws Exception {
			return DatabaseManager.getHandler().getUserClassByKey(getUserKey());
		}

		public String getClientAddress() {
			return request.getRemoteAddr();
		}

		/** The page that the request names: its path's last part without extension. */
		public String getRequestedView() {
			String path = request.getServletPath();
			path = path.substring(path.lastIndexOf('/') + 1);
			int dot = path.lastIndexOf('.');
			return dot < 0 ? path : path.substring(0, dot);
		}

		// ---- views

		public void setView(String view) {
			this.view = view;
		}

		public void setTemplate(String view) {
			setView(view);
		}

		public void forward(String view) {
			setView(view);
		}

		public void forwardView(String view) {
			setView(view);
		}

		public void renderView(String view) {
			setView(view);
		}

		public void forwardTo(String view) {
			setView(view);
		}

		public void finish(String view) {
			setView(view);
		}

		public void redirect(String url) {
			redirectUrl = url;
		}

		public void addRedirectParam(String name, String value) {
			if (redirectParams == null)
				redirectParams = new StringBuffer();
			redirectParams.append(redirectParams.length() == 0 && (redirectUrl == null || redirectUrl.indexOf('?') < 0) ? '?' : '&');
			redirectParams.append(name).append('=').append(java.net.URLEncoder.encode(value));
		}

		/** Redirects to the url in the user's language (its locale added as a parameter). */
		public void applyLocale(String url) {
			redirect(url);
			addRedirectParam("locale", getUserLanguage(getSession()));
		}

		public String getLocalizedPrefix() {
			return getUserLanguage(getSession());
		}

		// ---- request parameters

		public boolean hasParam(String name) {
			return request.getParameter(name) != null;
		}

		/** With nonEmpty, a parameter of blank value counts as missing. */
		public boolean hasParam(String name, boolean nonEmpty) {
			String value = request.getParameter(name);
			return value != null && (!nonEmpty || value.trim().length() > 0);
		}

		public String getParam(String name, boolean required) throws LocalizedException {
			String value = request.getParameter(name);
			if (value == null && required)
				throw new LocalizedException("missing parameter " + name);
			return value;
		}

		public String getParam(String name) throws LocalizedException {
			return getParam(name, true);
		}

		/** The request's parameters as settings (for PrefixedConfigLoader); a missing required one fails as getParam's does. */
		public SettingsReader getParamReader() {
			return new RequestParamReader(request) {
				protected void onMissingParam(String param) {
					throw new UncheckedWrapperException(new LocalizedException("missing parameter " + param));
				}

				public void markInvalid(String param) throws LocalizedException {
					throw new LocalizedException("invalid parameter " + param);
				}

				public void reportMissing() {
					// an optional list that the request leaves out is empty
				}
			};
		}

		/** Reads the access list that the request carries (web2.BaseServlet's parameter) into the given one, and gives it back. */
		public ACLDatum populateAcl(ACLDatum acl) throws Exception {
			acl.readFromString(request.getParameter(com.welrelor.freedom.web2.BaseServlet.aclParam));
			return acl;
		}

		public String getParam(String name, String defValue) {
			String value = request.getParameter(name);
			return value == null ? defValue : value;
		}

		public String getParamOrDefault(String name, String defValue) {
			return getParam(name, defValue);
		}

		public String getParameter(String name) throws LocalizedException {
			return getParam(name, true);
		}

		public String getParameter(String name, boolean required) throws LocalizedException {
			return getParam(name, required);
		}

		public String getRequiredParam(String name) throws LocalizedException {
			return getParam(name, true);
		}

		public String requireParam(String name) throws LocalizedException {
			return getParam(name, true);
		}

		public String getOptionalParam(String name, boolean required) throws LocalizedException {
			return getParam(name, required);
		}

		public String getTextParam(String name) {
			String value = request.getParameter(name);
			return value == null ? null : value.trim();
		}

		public String[] getParamValues(String name) {
			String[] values = request.getParameterValues(name);
			return values == null ? new String[0] : values;
		}

		public String getLocalizedString(String name) throws LocalizedException {
			return getParam(name, true);
		}

		public String getLocalizedString(String name, boolean required) throws LocalizedException {
			return getParam(name, required);
		}

		public String getLocalizedStringWithDefault(String name, String defValue) {
			return getParam(name, defValue);
		}

		public String getLocalizedStringAttribute(String name, String defValue) {
			return getParam(name, defValue);
		}

		public String[] getLocalizedStringArray(String name, boolean required, boolean trim)
				throws LocalizedException {
			String[] values = request.getParameterValues(name);
			if (values == null) {
				if (required)
					throw new LocalizedException("missing parameter " + name);
				return new String[0];
			}
			if (trim)
				for (int i = 0; i < values.length; i++)
					values[i] = values[i].trim();
			return values;
		}

		public long getLongParam(String name) throws LocalizedException {
			return Long.parseLong(getParam(name, true).trim());
		}

		/** Missing and not required: -1. */
		public long getLongParam(String name, boolean required) throws LocalizedException {
			String value = getParam(name, required);
			return value == null || value.trim().length() == 0 ? -1 : Long.parseLong(value.trim());
		}

		public long getLongParam(String name, long defValue) {
			String value = request.getParameter(name);
			return value == null || value.trim().length() == 0 ? defValue : Long.parseLong(value.trim());
		}

		/** Missing: 0. */
		public long getLongParamOpt(String name) {
			return getLongParam(name, 0L);
		}

		public long getOptionalLongParam(String name, boolean required) throws LocalizedException {
			return getLongParam(name, required);
		}

		public long getIdParam(String name, boolean required) throws LocalizedException {
			return getLongParam(name, required);
		}

		public long getDomainParam(String name, boolean required) throws LocalizedException {
			return getLongParam(name, required);
		}

		public int getIntParam(String name) throws LocalizedException {
			return Integer.parseInt(getParam(name, true).trim());
		}

		/** Missing and not required: -1. */
		public int getIntParam(String name, boolean required) throws LocalizedException {
			return (int) getLongParam(name, required);
		}

		public int getOptionalIntParam(String name, boolean required) throws LocalizedException {
			return getIntParam(name, required);
		}

		/** A check box: set when present and not "false". */
		public boolean getBoolParam(String name) {
			String value = request.getParameter(name);
			return value != null && !value.equalsIgnoreCase("false");
		}

		public boolean getBooleanParam(String name) {
			return getBoolParam(name);
		}

		public boolean getBooleanParam(String name, boolean defValue) {
			return request.getParameter(name) == null ? defValue : getBoolParam(name);
		}

		/** The ids of the checked items. */
		public String[] getSelectedIds(boolean required) throws LocalizedException {
			return getLocalizedStringArray(idItemParam, required, true);
		}

		public long[] getSelectedIds() throws LocalizedException {
			String[] ids = getSelectedIds(true);
			long[] result = new long[ids.length];
			for (int i = 0; i < ids.length; i++)
				result[i] = Long.parseLong(ids[i]);
			return result;
		}

		public String[] getSelectedStrings(boolean required) throws LocalizedException {
			return getSelectedIds(required);
		}

		public String[] getCheckedValues(boolean required) throws LocalizedException {
			return getSelectedIds(required);
		}

		public String[] getParamValues(boolean required) throws LocalizedException {
			return getSelectedIds(required);
		}

		/** Whether the check box of the given name is set. */
		public boolean share(String name) {
			return getBoolParam(name);
		}

		public int getPageStart() {
			return (int) getLongParam(blockStartParam, 0L);
		}

		public int getPageIndex() {
			return getPageStart();
		}

		public String normalizePath(String path) {
			if (path == null)
				return null;
			path = path.replace('\\', '/');
			while (path.indexOf("//") >= 0)
				path = path.replaceAll("//", "/");
			if (path.length() > 1 && path.endsWith("/"))
				path = path.substring(0, path.length() - 1);
			return path;
		}

		// ---- session values

		public Object getSessionAttribute(String name) throws LocalizedException {
			return HandlerServlet.getSessionAttribute(getSession(), name, true);
		}

		public Object getSessionObject(String name) throws LocalizedException {
			return HandlerServlet.getSessionAttribute(getSession(), name, false);
		}

		public Object getSessionValue(String name, boolean required) throws LocalizedException {
			return HandlerServlet.getSessionAttribute(getSession(), name, required);
		}

		public void setSessionValue(String name, Object value) {
			getSession().setAttribute(name, value);
		}

		public void removeSessionValue(String name) {
			getSession().removeAttribute(name);
		}

		/** A list kept in the session for paging, by kind and key. */
		public Object findList(String kind, Object key) {
			return getSession().getAttribute(listAttrPrefix + kind + '.' + key);
		}

		public void storeList(String kind, Object key, Object list) {
			getSession().setAttribute(listAttrPrefix + kind + '.' + key, list);
		}

		/** An object kept in the session by kind and id (FreedomServlet's folder pages). */
		public Object getCachedObject(String kind, long id) {
			return findList(kind, Long.valueOf(id));
		}

		public void putCachedObject(String kind, long id, Object value) {
			storeList(kind, Long.valueOf(id), value);
		}

		public void setQueryAttribute(String name, Object value) {
			request.setAttribute(name, value);
		}

		// ---- folders

		public Datum getDatumKey(int type) {
			return getRootDatum(getSession(), type);
		}

		public Datum getDatum(long id, int type) throws LocalizedException {
			return HandlerServlet.getDatum(getSession(), id, type);
		}

		public Datum findDatum(long id, int type) {
			Datum root = getDatumKey(type);
			return root == null ? null : root.getId() == id ? root : root.getChildByID(id);
		}

		/** Marks the folder tree as changed, so the page reloads it. */
		public void markDatumsChanged() {
			getSession().setAttribute(treeChangedAttr, Boolean.TRUE);
		}

		public void refreshTree() {
			markDatumsChanged();
		}

		public void refreshCalendars() {
			markDatumsChanged();
		}

		// ---- messages to the user

		/** Adds the message of the key in the user's language, formatted with the arguments. */
		public void addMessageWithArgs(String key, Object[] args) {
			UserKey user = getUserKey();
			String text;
			try {
				text = user == null ? key : MessageCatalog.getMessage(user, key);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			if (text == null)
				text = key;
			if (args != null && args.length > 0)
				text = MessageFormat.format(text, args);
			List messages = (List) request.getAttribute(messagesAttr);
			if (messages == null) {
				messages = new ArrayList();
				request.setAttribute(messagesAttr, messages);
			}
			messages.add(text);
		}

		public void addMessageWithArg(String key, String arg) {
			addMessage(key, arg);
		}

		public void addNamedMessage(String key, String name) {
			addMessage(key, name);
		}

		public void addMessage(String key) {
			addMessageWithArgs(key, null);
		}

		public void addMessage(String key, String arg) {
			addMessageWithArgs(key, new Object[] { arg });
		}

		public void addMessage(String key, String arg1, String arg2) {
			addMessageWithArgs(key, new Object[] { arg1, arg2 });
		}

		public void addMessage(String key, int count) {
			addMessageWithArgs(key, new Object[] { Integer.valueOf(count) });
		}

		public void addCountMessage(String key, int count) {
			addMessage(key, count);
		}

		public void addFormattedMessage(String key, Object[] args) {
			addMessageWithArgs(key, args);
		}

		public void notifyUser(String key) {
			addMessage(key);
		}

		public void notifyCount(String key, int count) {
			addMessage(key, count);
		}

		public void notifyWithArgs(String key, Object[] args) {
			addMessageWithArgs(key, args);
		}

		public void setStatusKey(String key) {
			addMessage(key);
		}

		public void showMessage(String key) {
			addMessage(key);
		}

		public void setMessage(String key) {
			addMessage(key);
		}

		public void setMessage(String key, int count) {
			addMessage(key, count);
		}

		public void setCount(String key, int count) {
			addMessage(key, count);
		}

		public String formatError(Exception e) {
			String message = e.getMessage();
			return message == null ? e.toString() : message;
		}

		public Exception handleUploadError(IOException e) {
			return new LocalizedException("upload failed: " + formatError(e));
		}

		// ---- files

		public String[] listFileNames(String dirName) {
			String[] names = new File(dirName).list();
			return names == null ? new String[0] : names;
		}

		public String[] listFiles(String dirName) {
			return listFileNames(dirName);
		}

		public String[] listUploadedFiles(String dirName) {
			return listFileNames(dirName);
		}

		/** Makes the next download carry the file under the given name. */
		public void setDownloadInfo(String contentType, String fileName, String downloadName) {
			response.setContentType(contentType);
			response.setHeader("Content-Disposition", "attachment; filename=\"" + downloadName + "\"");
			request.setAttribute("HandlerServlet.download", fileName);
		}

		/** Sends the file as the response, as an attachment of the given name. */
		public void sendFileWithName(String contentType, String filePath, String downloadName) throws IOException {
			File file = new File(filePath);
			setDownloadInfo(contentType, filePath, downloadName);
			response.setContentLength((int) file.length());
			InputStream in = new FileInputStream(file);
			try {
				OutputStream out = response.getOutputStream();
				StreamCopier.copyStream(in, out);
				out.flush();
			} finally {
				in.close();
			}
			responseDone = true;
		}

		/** Sends a file of the user's store (a path of the file store) as an attachment of the given name. */
		public void sendFile(String contentType, String path, String downloadName) throws Exception {
			sendFileWithName(contentType, appContext.getFileStore().getRealPath(getUserMgr(), path), downloadName);
		}

		public void sendDownload(String contentType, String filePath, String downloadName) throws IOException {
			sendFileWithName(contentType, filePath, downloadName);
		}
	}

	/** The handler form CalendarServlet names. */
	public abstract class Handler extends RequestHandler {
	}
}
