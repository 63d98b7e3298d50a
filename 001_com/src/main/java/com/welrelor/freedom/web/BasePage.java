/*
 * Runs one server-side action per HTTP request and turns its outcome into a forwarded JSP page.
 * process() stores the request and response, reads the required Action parameter, calls
 * prepareRequest, hands control to the subclass's runAction, records the current folder and
 * commits. Any Throwable leads to a rollback and handleError, which picks an error page and a
 * public message. The helpers for parameters, session attributes, per-session caches, folder
 * trees, uploads and messages all read the request and response fields, so they work only during a
 * process() call. Session state goes through attributes with fixed names, such as Base_UserKey,
 * Base_HomeList and the per-group tree keys.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.model.ContactFolder;
import com.welrelor.freedom.model.FileFolder2;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.model.TypedId;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.freedom.model.Contact2;
import com.welrelor.freedom.model.StatusCode;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.freedom.model.ObjectNotFoundException;
import com.welrelor.freedom.model.InternalServerException;
import com.welrelor.freedom.model.FormattedError;
import com.welrelor.freedom.model.StringMapper;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.accounts.EmbeddedDatabase;
import com.welrelor.freedom.api.ResourceStore;
import com.welrelor.freedom.support.DatabaseType;
import com.welrelor.freedom.support.UserMessageException;
import com.welrelor.freedom.bootstrap.Messages;
import com.welrelor.freedom.bootstrap.QuotaExceededException;
import com.welrelor.util.ExpiringCache;
import com.welrelor.util.RequestDumper;
import com.welrelor.util.ServletUrlBuilder;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.TextUtil;
import com.welrelor.util.ThrowableHolder;
import com.multipart.FilePart;
import com.multipart.MultipartParser;
import com.multipart.Part;
import com.multipart.PartTransferException;
import com.multipart.SizeLimitExceededException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/***
 *    Base class for all server-side actions
 */
public abstract class BasePage {

	/**
	 * The servlet that created this page. It supplies the upload size limit, the logger, the
	 * servlet context used for dispatching and the layout for the current request.
	 */
	private final BaseServlet application;

	/**
	 * Assigned at the start of process() and null before it. Every helper below reads these two
	 * fields.
	 */
	protected HttpServletResponse response;
	protected HttpServletRequest request;

	/**
	 * Static entry point through which callers run the private process() method on a page.
	 */
	static void dispatch(BasePage page, HttpServletRequest req, HttpServletResponse res) {
		page.process(req, res);
	}

	// Replaces cid-inline attachments with http urls in the html
	protected String replaceInlineImages(String actionName, String html, long idfolder, long iditem) {
		// A null body gives null. Otherwise text is copied up to each "cid:" and the reference is
		// replaced by a GetInlineAtt URL. For example, <img src="cid:abc"> becomes <img src=" +
		// URL with FileSrcCid=abc + ">.
		if (html == null) return null;
		// The output is built piece by piece while html is cut down to the part not yet processed.
		String ret = "";

		int cidIndex = html.indexOf("cid:");
		while (cidIndex >= 0) {
			String substText = html.substring(0, cidIndex);
			ret += substText;

			// The reference ends at the first '>' after "cid:", or earlier at a closing quote
			// found before that '>'.
			int endCidIndex = html.indexOf(">", cidIndex);
			int fileSrcCidIndex = html.indexOf("\"", cidIndex);
			// With no '>' the end is set right after "cid:", so the extracted id is empty. The
			// quote test below cannot pass in that case.
			if (endCidIndex == -1) endCidIndex = cidIndex + 4;

			if (fileSrcCidIndex >= cidIndex + 4 && fileSrcCidIndex < endCidIndex) {
				endCidIndex = fileSrcCidIndex;
			}
			String fileSrcCid = html.substring(cidIndex + 4, endCidIndex);

			// A new builder with cleared parameters is used for each reference, so no parameters
			// carry over from the previous one.
			ServletUrlBuilder urlBuilder = new ServletUrlBuilder(request, response);
			urlBuilder.clearParameters();
			urlBuilder.setServletName(actionName);
			urlBuilder.setParameter("Action", "GetInlineAtt");
			urlBuilder.setParameter("IDFolder", Long.toString(idfolder));
			urlBuilder.setParameter("IDItem", Long.toString(iditem));
			urlBuilder.setParameter("FileSrcCid", fileSrcCid);
			String replacer = urlBuilder.buildUrl();

			ret += replacer;
			// Processing continues from the end of the reference. That end is always past "cid:",
			// so each pass of the loop advances through the text.
			html = html.substring(endCidIndex);
			cidIndex = html.indexOf("cid:");
		}

		ret += html;
		return ret;
	}

	/**
	 * Sets the length, type and inline-disposition headers before any byte of the body is written,
	 * then streams the stored resource. The input stream is closed in finally; the servlet output
	 * stream is left open.
	 */
	protected void sendAttachmentContent(UserAccount acct, String fileSrcCid) throws Exception {
		ResourceStore store = BaseServlet.serviceLocator.getResourceStore();
		int fileLength = (int) store.getLastModified(acct, fileSrcCid);
		response.setContentLength(fileLength);
		response.setContentType("application/octet-stream");
		StringBuffer disposition = new StringBuffer();
		disposition.append("inline; filename=\"");
		// The download name offered to the browser is always the fixed text "img", whatever the
		// resource is called.
		String fileName = "img";
		disposition.append(fileName);
		disposition.append('"');
		response.setHeader("Content-Disposition", disposition.toString());
		InputStream in = store.openInputStream(acct, fileSrcCid);
		try {
			ServletOutputStream out = response.getOutputStream();
			StreamCopier copier = new StreamCopier(512);
			copier.copy(in, out);
		} finally {
			in.close();
		}
	}

	protected void sendFile(Contact2 contact, String fileSrcCid) throws Exception {
		// The account is found by treating the contact's getName2 value as a login name, so the
		// file comes from that user's store.
		String login = contact.getName2();
		UserAccount acct = BaseServlet.serviceLocator.getDomainDao().findUserByName(login);
		sendAttachmentContent(acct, fileSrcCid);
	}

	protected void sendCurrentFile(String fileSrcCid) throws Exception {
		// Uses the account of the user logged into this session.
		UserAccount acct = BaseServlet.serviceLocator.getDomainDao().findUserByInfo(getUserKey());
		sendAttachmentContent(acct, fileSrcCid);
	}

	// Session caches: one ExpiringCache per cache name, stored as a session attribute

	protected Object getCachedObject(String cacheName, Object objectKey) throws Exception {
		ExpiringCache cache = (ExpiringCache) getSessionAttribute(cacheName, false);
		if (cache == null)
			return null;
		Object ret = cache.get(objectKey);
		// Only for the block-navigation cache: a hit is also published as the Base_BlockNav
		// attribute and re-initialized with this page and the service locator before use.
		if (ret != null && cacheName.equals("Base_BlockNav_Cache")) {
			setSessionAttribute("Base_BlockNav", ret);
			((BlockList) ret).initialize(this, BaseServlet.serviceLocator);
		}
		return ret;
	}

	protected void putCachedObject(String cacheName, Object objectKey, Object objectValue) throws Exception {
		// The cache is created on the first put and stored as a session attribute under the cache
		// name. Its description combines the session and the cache name.
		ExpiringCache cache = (ExpiringCache) getSessionAttribute(cacheName, false);
		if (cache == null) {
			String desc = "HttpSession "+getSession()+'/'+cacheName;
			cache = new ExpiringCache(5, desc);
			cache.setSynchronized(false);
			setSessionAttribute(cacheName, cache);
		}
		cache.put(objectKey, objectValue, 1);
		// Keeps Base_BlockNav pointing at the latest value stored in the block-navigation cache,
		// as the get path does.
		if (cacheName.equals("Base_BlockNav_Cache")) setSessionAttribute("Base_BlockNav", objectValue);
	}

	protected Object getCachedNumber(String cacheName, long objectKey) throws Exception {
		// The key is boxed as a Long, so equal numbers match the same entry through Long.equals.
		return getCachedObject(cacheName, Long.valueOf(objectKey));
	}

	protected void putCachedNumber(String cacheName, long objectKey, Object objectValue) throws Exception {
		putCachedObject(cacheName, Long.valueOf(objectKey), objectValue);
	}

	/**
	 * A missing or blank first field gives null. Otherwise the trimmed text is parsed as a long ("
	 * 42 " becomes 42), and the second field is required as an int. A non-numeric first field
	 * throws NumberFormatException.
	 */
	protected TypedId loadWorkItemRef(String fieldName, String fieldName2) throws Exception {
		TypedId ret = null;
		String itemString = getParam(fieldName, false);
		if (itemString != null) {
			itemString = itemString.trim();
			if (itemString.length() > 0) {
				long objId = Long.parseLong(itemString);
				ret = new TypedId(objId, getRequiredIntParam(fieldName2));
			}
		}
		return ret;
	}

	/**
	 * Same as loadWorkItemRef, except the trimmed text is kept as a string instead of being
	 * parsed.
	 */
	protected StatusCode createItemRef(String fieldName, String fieldName2) throws Exception {
		StatusCode ret = null;
		String itemString = getParam(fieldName, false);
		if (itemString != null) {
			itemString = itemString.trim();
			if (itemString.length() > 0)
				ret = new StatusCode(itemString, getRequiredIntParam(fieldName2));
		}
		return ret;
	}

	private void rememberLastFolder() throws Exception {
		// Does nothing without an existing session. It stores the request's IDFolder as the last
		// folder only when that value is non-empty and differs from the one already stored.
		if (request.getSession(false) != null) {
			String currentFolder = TextUtil.nonNull(getParam("IDFolder", false));
			String prevLastFolder = TextUtil.nonNull((String)getSessionAttribute("Base_IDLastFolder2", false));
			if (currentFolder.length() > 0 && (prevLastFolder.length() == 0 || !currentFolder.equals(prevLastFolder))) {
				setSessionAttribute("Base_IDLastFolder2", currentFolder);
			}
		}
	}

	private void prepareRequest() throws Exception {
		// The raw Action parameter is known to be non-null here, because process() has already
		// read it as a required parameter.
		if (request.getParameter("BlockStart") != null
				|| request.getParameter("Action").equals("ViewFolder")
				|| request.getParameter("Action").equals("ViewBase")) {
			String currentFolder = TextUtil.nonNull(getParam("IDFolder",false));
			String prevFolder = TextUtil.nonNull((String)getSessionAttribute("Base_IDLastFolder2", false));
			// Example: the session remembers folder "12" and a ViewFolder request asks for "15".
			// The flag is set, and getParam then drops navigation parameters for the rest of the
			// request.
			if (!currentFolder.equals(prevFolder)) {
				request.setAttribute("Base_FolderChanged", Boolean.TRUE);
			}
		}
		// A per-request token for the pages, formed from the current time in hexadecimal; 255 ms
		// would give "ff".
		String rnd = Long.toHexString(System.currentTimeMillis());
		request.setAttribute("Rnd", rnd);
	}

	// Saves the uploaded files of a multipart request into the given folder
	protected String[] saveUploadedFiles(UserAccount acct, String folderPath) throws Exception {
		MultipartParser fileUploadParser;
		try {
			fileUploadParser = new MultipartParser(request, application.maxFileUploadSize);
		} catch (IOException ex) {
			// When parsing fails, the remaining body is read and discarded in 4096-byte chunks
			// before the error is reported. Reading stops at about five times the upload limit.
			byte[] buf = new byte[4096];
			InputStream in = request.getInputStream();
			
			int total = 0;
			int bytesread;

			while ((bytesread = in.read(buf)) != -1 && total < 5 * application.maxFileUploadSize) {
				total += bytesread;
			}

			if (ex instanceof SizeLimitExceededException) {
				SizeLimitExceededException fex = (SizeLimitExceededException) ex;
				String message = "The upload size ({0} kb) exceeds the limit of {1} kb";
				// Sizes are shown in whole kilobytes: 3145728 bytes becomes 3072 kb.
				Object[] params = new Object[] { Integer.valueOf(fex.getActualSize() / 1024), Integer.valueOf(fex.getMaxSize() / 1024)};
				throw new LocalizedException(message, params);
			} else {
				throw new LocalizedException(ex);
			}
		}

		ArrayList fileNames = new ArrayList();
		Part fileItem;
		ResourceStore store = BaseServlet.serviceLocator.getResourceStore();

		while ((fileItem = fileUploadParser.readNextPart()) != null) {
			if (fileItem.isFile()) {
				FilePart file = (FilePart) fileItem;
				// Client paths are cut to their last component. A part whose name reduces to
				// nothing is skipped.
				String fileName = baseFileName(file.getFileName());
				String fileSrcCid = folderPath + "/" + fileName;

				if (fileName != null) {
					OutputStream out = null;
					try {
						out = store.openOutputStream(acct, fileSrcCid);
						file.writeTo(out);
						out.close();
						out = null;
					} catch (Exception e) {
						// A failed write removes the partial resource. A PartTransferException is
						// logged and the loop moves to the next part; any other exception aborts
						// the whole upload.
						store.removeResource(acct, fileSrcCid);
						if (out != null)
							out.close();
						if (e instanceof PartTransferException==false)
							throw e;
						BaseServlet.serviceLocator.getLogger().log(2, e);
						continue;
					} finally {
						if (out != null)
							out.close();
					}
					// Each file is handed to FileSystemService "scan" after it is written and
					// before its name is added to the result, so a file whose scan throws is not
					// listed.
					BaseServlet.serviceLocator.invoke("FileSystemService", "scan", getUserKey(), fileSrcCid);
					fileNames.add(fileName);
				}
			}
		}
		return (String[]) fileNames.toArray(new String[fileNames.size()]);
	}

	// Reduces a client-supplied file name to its last path component
	private static String baseFileName(String name) {
		if (name == null) return null;
		int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		String base = name.substring(sep + 1);
		if (base.length() == 0 || base.equals(".") || base.equals("..")) return null;
		return base;
	}

	protected String[] saveUploads(String folderPath) throws Exception {
		// Stores the files in the account of the user logged into this session.
		UserAccount acct = getUserAccount();
		return saveUploadedFiles(acct, folderPath);
	}

	/**
	 * Copies an attachment from a mail or message-board holder into a file or contact folder,
	 * depending on AttachmentType. It returns the holder path it was given.
	 */
	protected long[] importAttachment() throws Exception {
		String groupName = getRequiredParam("GroupName");
		long[] holderPath = BaseServlet.parseLongArray(getRequiredParam("HolderPath"), 'X');
		long threadId = getRequiredLongParam("IDAttachment");
		String attachmentName = getRequiredParam("AttachmentName");
		String type = getRequiredParam("AttachmentType");
		long folderId = getRequiredLongParam("IDFolderDest");
		int srcType;
		// Group index 0 maps to source type 0 and index 2 to source type 1. Any other group is
		// rejected before any service call is made.
		switch (ObjectGroupNames.indexOfGroupName(groupName)) {
		case 0:
			srcType = 0;
			break;
		case 2:
			srcType = 1;
			break;
		default:
			throw new Exception("Invalid group: " + groupName);
		}

		UserEntry user = getUserKey();

		String displayName;
		if (type.equals("file")) {
			// The destination comes from the cached file tree (group 4) and is reloaded once if
			// the id is missing. The target file path is the folder's path plus '/' plus the
			// attachment name.
			FileFolder2 folderDest = (FileFolder2) getFolderList(folderId, 4);
			String sourceFileSrcCid = folderDest.resolvePath() + '/' + attachmentName;
			displayName = folderDest.getDisplayName();
			BaseServlet.serviceLocator.invoke("AttachmentService", "importAttachment", user, 
					holderPath, new Long(threadId), sourceFileSrcCid, new Integer(srcType));
		} else if (type.equals("contact")) {
			// For contacts the destination is given by the folder's id path taken from the cached
			// contact tree (group 3).
			ContactFolder folderDest = (ContactFolder) getFolderList(folderId, 3);
			long[] targetPath = folderDest.getIdPath();
			displayName = folderDest.resolveName(getLocale());
			BaseServlet.serviceLocator.invoke("AttachmentService", "importAttachment", user, 
					holderPath, new Long(threadId), targetPath,
					new Integer(srcType), new Integer(2));
		} else {
			throw new Exception("Invalid type: " + type);
		}

		showFormattedInfo("Attachment '{0}' saved in folder '{1}'", new Object[] { attachmentName, displayName });
		return holderPath;
	}

	protected TempAttachments getAttachments() throws Exception {
		return (TempAttachments)requireSessionAttribute("Attachments");
	}

	protected void markTreeChanged() {
		request.setAttribute("istreechanged", Boolean.TRUE);
	}

	protected TreeNode loadTree(int groupType) throws Exception {
		TreeNode treeFolder = null;
		// Base_HomeList must already be in the session. Without it a WebException is thrown before
		// any service is called.
		TreeNode homeList = (TreeNode) requireSessionAttribute("Base_HomeList");
		String service = ObjectGroupNames.getServiceName(groupType);
		UserEntry user = getUserKey();
		// Contacts (3) and files (4) each use their own loading call. Every other group is
		// populated from the user's account through the service for that group.
		if (groupType == 3) {
			treeFolder = (TreeNode)BaseServlet.serviceLocator.invoke(service, "getTreeFolders", user);
		} else if (groupType == 4) {
			treeFolder = (TreeNode)BaseServlet.serviceLocator.invoke("FileSystemService", "getBaseFolder", user, 
					new Integer(1), Boolean.TRUE);
		} else {
			UserAccount acct = EmbeddedDatabase.getSessionManager().getAccount(user);
			treeFolder = (TreeNode)BaseServlet.serviceLocator.invoke(service, "populateTree", acct);
		}
		// The loaded tree is attached under the home list and cached under the group's key. The
		// view is then flagged to redraw the tree.
		homeList.addChild(treeFolder);
		setSessionAttribute(groupCacheKey(groupType), treeFolder);
		markTreeChanged();
		return treeFolder;
	}

	/**
	 * Maps a group type to the session key of its cached tree. Only values 0 to 4 are accepted.
	 */
	private String groupCacheKey(int groupType) throws Exception {
		String key;
		switch (groupType) {
		case 0:    key = "Base_MailList";      break;
		case 1:    key = "Base_CalendarList";  break;
		case 2:    key = "Base_MbList";        break;
		case 3:    key = "Base_Contacts";      break;
		case 4:    key = "Base_Files";         break;
		default:
			throw new Exception("group");
		}
		return key;
	}

	/**
	 * Returns null when the id is not in the cached tree. If the tree was never cached, the
	 * required-attribute lookup throws instead.
	 */
	TreeNode findFolderList(long idFolder, int groupType) throws Exception {
		String key = groupCacheKey(groupType);
		TreeNode root = (TreeNode)requireSessionAttribute(key);
		TreeNode parent = root.findById(idFolder);
		return parent;
	}

	TreeNode getFolderList(long idFolder, int groupType) throws Exception {
		// A miss reloads the tree once and searches again. An id that is still missing throws
		// ObjectNotFoundException.
		TreeNode parent = findFolderList(idFolder, groupType);
		if (parent == null) {
			loadTree(groupType);
			parent = findFolderList(idFolder, groupType);
		}
		if (parent == null) throw new ObjectNotFoundException(idFolder);
		return parent;
	}

	protected TreeNode getList(int groupType) throws Exception {
		String key = groupCacheKey(groupType);
		TreeNode root = (TreeNode)requireSessionAttribute(key);
		return root;
	}

	protected long[] getSelectedIds() throws Exception {
		return parseSelectedIds(false);
	}

	/**
	 * Selected items arrive as parameters named "select_<value>": "select_17" yields "17". The
	 * order is that of the request's parameter enumeration, and an empty selection fails unless
	 * allowZero is set.
	 */
	protected String[] getSelectedNames(boolean allowZero) throws Exception {
		final String key = "select_";
		final int keylen = key.length();
		ArrayList list = new ArrayList();
		Enumeration en = request.getParameterNames();
		while (en.hasMoreElements()) {
			String s = (String) en.nextElement();
			if (s.startsWith(key)) {
				list.add(s.substring(keylen));
			}
		}

		int count = list.size();
		if (count == 0 && !allowZero) throw new LocalizedException("No items selected");

		String a[] = new String[count];
		return (String[]) list.toArray(a);
	}

	/**
	 * Same scan as getSelectedNames, but each suffix is parsed as a long. A non-numeric suffix
	 * throws NumberFormatException.
	 */
	protected long[] parseSelectedIds(boolean allowZero) throws Exception {
		final String key = "select_";
		final int keylen = key.length();
		ArrayList list = new ArrayList();
		Enumeration en = request.getParameterNames();
		while (en.hasMoreElements()) {
			String s = (String) en.nextElement();
			if (s.startsWith(key)) {
				list.add(s.substring(keylen));
			}

		}
		int nitems = list.size();
		if (nitems == 0 && !allowZero) throw new LocalizedException("No items selected");
		long[] ids = new long[nitems];
		for (int i=0; i < ids.length; ++i) {
			ids[i] = Long.parseLong((String) list.get(i));
		}
		return ids;
	}

	protected void putPrefsValue(String prefsName, String value) throws Exception {
		// The preference map is created on first use. forwardTo removes it when the request has no
		// layout of its own.
		Hashtable prefs   = (Hashtable)getSessionAttribute("Base_PrefsCache", false);
		if (prefs == null) {
			prefs = new Hashtable();
			setSessionAttribute("Base_PrefsCache", prefs);
		}
		prefs.put(prefsName, value);
	}

	protected String getSettingWithDefault(String key, String defaultValue, String scope) throws Exception {
		return BaseServlet.getPreferenceOrConfig(getSession(), key, defaultValue, scope);
	}

	protected String getSetting(String key) throws Exception {
		return BaseServlet.getWebPreference(getSession(), key);
	}

	/**
	 * An invalidated session raises IllegalStateException, which is turned into WebException.
	 * handleErrorPage sends that to the session error page.
	 */
	protected void removeSessionAttribute(String attrname) throws Exception {
		HttpSession s = getSession();
		try {
			s.removeAttribute(attrname);
		} catch (IllegalStateException e) {
			throw new WebException("Session expired");
		}
	}

	protected void setSessionAttribute(String attrname, Object value) throws Exception {
		HttpSession s = getSession();
		try {
			s.setAttribute(attrname, value);
		} catch (IllegalStateException e) {
			throw new WebException("Session expired");
		}
	}


	/**
	 * A missing attribute is null unless it is required. A required one that is missing throws
	 * WebException "No session", after logging every attribute name present when that log level is
	 * on.
	 */
	protected Object getSessionAttribute(String attrname, boolean attrRequired) throws Exception {
		Object ret;
		HttpSession s = getSession();
		try {
			ret = s.getAttribute(attrname);
		} catch (IllegalStateException e) {
			throw new WebException("Session expired");
		}
		if (ret == null && attrRequired) {
			if (application.logger.isLevelEnabled(2)) {
				StringBuffer sb = new StringBuffer();
				sb.append("Session Attribute not found: ").append(attrname);
				sb.append("\nAttributes currently in session:");
				Enumeration en = s.getAttributeNames();
				while (en.hasMoreElements()) {
					String attr = (String) en.nextElement();
					sb.append('\n').append(attr);
				}
				application.logger.log(2, sb.toString());
			}
			throw new WebException("No session");
		}
		return ret;
	}

	protected Object requireSessionAttribute(String attrname) throws Exception {
		return getSessionAttribute(attrname, true);
	}

	/**
	 * Never creates a session. A request without one fails with WebException.
	 */
	protected HttpSession getSession() throws WebException {
		HttpSession s = request.getSession(false);
		if (s == null) {
			throw new WebException("Session expired");
		}
		return s;
	}

	protected int getIntParam(String paramName, boolean required) throws Exception {
		// A missing optional value returns 0. A missing required value has already failed inside
		// getParam, so parseInt never receives null. Non-numeric text throws ContactException 3.
		String value = getParam(paramName, required);
		if (value == null) {
			if (!required) return 0;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new ContactException(3, paramName);
		}
	}

	protected int getRequiredIntParam(String paramName) throws Exception {
		return getIntParam(paramName,true);
	}

	/**
	 * Any lookup failure counts as false. Only the exact texts "1" and "true" are true; "TRUE" or
	 * "yes" are false.
	 */
	protected boolean getBooleanParam(String paramName) {
		String value = null;
		try {
			value = getParam(paramName, false);
		} catch (Exception e) {
		}
		if (value == null) return false;
		if (value.equals("1")) return true;
		if (value.equals("true")) return true;
		return false;
	}

	protected long getLongParamOrDefault(String paramName, long defaultValue) throws Exception {
		// Empty text is treated like a missing value, because getParam turns "" into null.
		String value = getParam(paramName, false);
		if (value == null)
			return defaultValue;
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			throw new ContactException(3, paramName);
		}
	}

	protected long getLongParam(String paramName, boolean required) throws Exception {
		String value = getParam(paramName, required);
		if (value == null) {
			if (!required) return 0;
		}

		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			application.logger.log(2, e);
			// Unlike getIntParam, an unparsable optional value is logged and read as 0. Only a
			// required one throws.
			if (!required) return 0;
			throw new ContactException(3, paramName);
		}
	}

	protected long getRequiredLongParam(String paramName) throws Exception {
		return getLongParam(paramName, true);
	}

	protected String getDecodedParam(String paramName) throws Exception {
		String valueUnDec = getParam(paramName, false);
		// Never returns null: a missing value becomes an empty string.
		return TextUtil.nonNull(valueUnDec);
	}

	/**
	 * Steps in order: drop navigation parameters after a folder change, turn empty text into null,
	 * apply the default row count for BlockSize, enforce required values, then re-decode the text.
	 */
	protected String getParam(String paramName, boolean required) throws Exception {
		boolean isBlockSize = paramName.equals("BlockSize");
		if (!isBlockSize) {
			// After a folder change, the navigation parameters of the previous folder are ignored
			if (request.getAttribute("Base_FolderChanged") != null) {
				if (BaseServlet.getAllowedParams().containsKey(paramName)) {
					return null;
				}
			}
		}

		String ret = request.getParameter(paramName);
		if (ret != null && ret.length() == 0) ret = null;
		// BlockSize is exempt from the folder-change rule and falls back to the web_defaultnrows
		// setting.
		if (ret == null && isBlockSize) {
			String blockLimitDefault = getSetting("web_defaultnrows");
			ret = blockLimitDefault;
		}

		if (ret == null && required) {
			// ContactException 2 means a required value is missing; 3, used by the numeric
			// helpers, means an unparsable one.
			throw new ContactException(2, paramName);
		}

		if (ret != null) {
			try {
				String charenc = request.getCharacterEncoding();
				if (charenc == null) charenc = "8859_1"; // ISO-8859-1
				// Text that the container decoded with the request charset (ISO-8859-1 when none
				// is set) is turned back into bytes and read again as UTF-8. For example, "Ã©"
				// becomes the bytes C3 A9, which read as "é".
				byte[] data = ret.getBytes(charenc);
				ret = new String(data, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// unknown encoding: the value is used as it is
				application.logger.log(2, e);
			}
			// For GET, URLDecoder also turns "+" into a space and %XX escapes into characters, so
			// "a+b" becomes "a b".
			if (request.getMethod().equalsIgnoreCase("GET")) {
				// GET parameters are additionally URL-decoded as UTF-8
				ret = URLDecoder.decode(ret, "UTF-8");
			}
		}

		return ret;
	}

	protected String getRequiredParam(String paramName) throws Exception {
		return getParam(paramName, true);
	}

	protected UserAccount getUserAccount() throws Exception {
		UserEntry user = getUserKey();
		// The session manager maps the session's user key to the account.
		UserAccount acct = EmbeddedDatabase.getSessionManager().getAccount(user);
		return acct;
	}

	protected UserEntry getUserKey() throws Exception {
		// Missing login data surfaces as WebException and leads to the session error page.
		return (UserEntry) requireSessionAttribute("Base_UserKey");
	}
	
	protected void forwardTo(String forwardUri, boolean checkPath) throws Exception {
		// Without a session only the session-independent pages can be shown
		if (request.getSession(false) == null && 
				!forwardUri.equals("/SessionError.jsp") && 
				!forwardUri.equals("/Exit.jsp") &&
				!forwardUri.equals("/LoginClose.jsp") &&
				request.getAttribute("Base_IgnoreSession") == null) {
			handleError(new WebException("No session"));
			return;
		}

		// Retrieve CustomPage to use from request
		String serverName = request.getServerName();
		boolean keepForwardUri = (forwardUri.indexOf('?') != -1);
		if (DatabaseType.setName(serverName)) {
			String customPage = request.getParameter("CustomPage");
			// A CustomPage parameter replaces the target only when DatabaseType.setName accepts
			// the server name, checkPath is set, the URI has no query and the value contains no
			// "..". For example, "inbox" becomes "/inbox.jsp".
			if (checkPath && customPage != null && !keepForwardUri && customPage.indexOf("..") < 0) {
				forwardUri = customPage;
				if (forwardUri.charAt(0) != '/')
					forwardUri = '/'+forwardUri;

				if (!forwardUri.endsWith(".jsp") && !forwardUri.endsWith(".html"))
					forwardUri += ".jsp";
			}
		}

		// Targets without a query get the layout prefix: "/Error.jsp" with layout "x" becomes
		// "/jsp/x/Error.jsp". Targets that carry a query are forwarded as given.
		if (!keepForwardUri) {
			String subfolder = getUserPath();
			if (subfolder.length() == 0) {
				HttpSession s = request.getSession(false);
				if (s != null) {
					s.removeAttribute("Base_PrefsCache");
				}
				subfolder = BaseServlet.defaultLayout;
			}

			forwardUri = "/jsp/" + subfolder + forwardUri;
		}

		RequestDispatcher disp = application.getServletContext().getRequestDispatcher(forwardUri);
		// The transaction is committed before the JSP runs, so the page renders data that has
		// already been committed.
		BaseServlet.serviceLocator.commit();
		try {
			disp.forward(request, response);
		} catch (SocketException e) {
			// ignored
		}
	}

	protected String getUserPath() {
		return application.getLayout(request);
	}

	protected void forward2(String forwardUri) throws Exception {
		// Page actions use this variant, which lets a CustomPage parameter redirect the target.
		forwardTo(forwardUri, true);
	}

	protected void handleError(Throwable t) {
		handleErrorPage(t, "/Error.jsp");
	}
	
	protected void handleErrorPage(Throwable t, String errorPage) {
		try {
			// Rolls back first. A rollback failure is only logged, through buildErrorMessage, and
			// does not stop the error page.
			BaseServlet.serviceLocator.rollback();
		} catch (Exception e) {
			buildErrorMessage(e);
		}
		String target = null;
		String pub = null;
		// Session problems and requests with no session go to /SessionError.jsp with the
		// exception's own mapped message. Every other error goes to errorPage with the message
		// from buildErrorMessage.
		if (t instanceof WebException || request.getSession(false) == null) {
			application.logger.log(2, t);
			if (t instanceof StringMapper) {
				pub = ((StringMapper)t).map(getLocale());
			} else {
				pub = t.getMessage();
			}
			target = "/SessionError.jsp";
		} else {
			target = errorPage;
			String errMsg = buildErrorMessage(t);
			pub = errMsg;
		}
		request.setAttribute("Base_ErrorMessage", pub);
		// Nothing is forwarded once output has been committed. A failure while forwarding is only
		// logged.
		if (!response.isCommitted()) {
			try {
				forwardTo(target, false);
			} catch (Exception e) {
				buildErrorMessage(e);
			}
		}
	}

	private String buildErrorMessage(Throwable t) {
		// Unwraps one level of ThrowableHolder, then logs according to the exception type and
		// returns the text to show the user.
		if (t instanceof ThrowableHolder) {
			t = ((ThrowableHolder)t).getThrowable();
		}
	
		String pub;
		if (t instanceof StringMapper) {
			pub = ((StringMapper)t).map(getLocale());
		} else {
			pub = t.getMessage();
		}
		if (t instanceof ContactException) {
			application.logger.log(2, t);
		} else if (t instanceof LocalizedException) {
			if (!((LocalizedException)t).isReported()) {
				BaseServlet.serviceLocator.logError(t);
			}
			if (t instanceof InternalServerException) {
				StringBuffer sb = new StringBuffer();
				sb.append("HTTP Request for the previous error:\n");
				sb.append(RequestDumper.dump(request, BaseServlet.getSensitiveParams()));
				application.logger.log(0, sb.toString());
			}
		} else if (t instanceof UserMessageException) {
			application.logger.log(-1, t.getMessage());
		} else if (t instanceof QuotaExceededException) {
			application.logger.log(3, t.getMessage());
		} else if (t instanceof SocketException) {
			// socket errors are not logged
		} else {
			// An unexpected exception is logged with the user name and a request dump, which
			// receives BaseServlet's list of sensitive parameters. The user sees only a translated
			// "Internal server error", not the exception text.
			application.logger.log(0, t);

			StringBuffer sb = new StringBuffer();
			sb.append("Username: ");
			String username = "<unknown>";
			try {
				UserEntry e = getUserKey();
				username = e.username;
			} catch (Throwable nouser) {
				username = "<unknown>";
			}
			sb.append(username);
			sb.append(RequestDumper.dump(request, BaseServlet.getSensitiveParams()));
			application.logger.log(0, sb.toString());

			pub = Messages.lookupKey(getLocale(),"Internal server error");
		}
		return pub;
	}

	/**
	 * Known user-facing exception types give their localized message. All others give a fixed,
	 * untranslated "Internal server error".
	 */
	protected String getSafeErrorMessage(Throwable t) {
		String pub;
		if (t instanceof ContactException || t instanceof FormattedError
				|| t instanceof LocalizedException
				|| t instanceof UserMessageException) {
			pub = t.getLocalizedMessage();
		} else {
			pub = "Internal server error";
		}
		return pub;
	}

	/**
	 * Implemented by each page. It receives the Action parameter and runs inside the transaction
	 * that process() commits or rolls back.
	 */
	protected abstract void runAction(String action) throws Exception;

	/**
	 * Returns null when there is no session; translations then use the bundle code they receive
	 * for null.
	 */
	protected String getLocale() {
		String ret = null;
		try {
			HttpSession s = getSession();
			ret = BaseServlet.getBundleCode(s);
		} catch (WebException e) { }
		return ret;
	}

	/**
	 * Each call overwrites the previous one, so only the last info message set in a request is
	 * shown.
	 */
	private void setInfoMessage(String msg) {
		request.setAttribute("Base_InfoMessage", msg);
	}

	protected void showFormattedMessage(String formatString, String insert) {
		Object[] array = new Object[] { insert };
		showFormattedInfo(formatString, array);
	}

	protected void showMessageWithNumber(String formatString, int number) {
		Object[] array = new Object[] { new Integer(number) };
		showFormattedInfo(formatString, array);
	}

	protected void showFormattedInfo(String formatString, Object[] values) {
		// formatString is translated for the session's locale and then filled with the values.
		String info = Messages.translateInLanguage(getLocale(), formatString, values);
		setInfoMessage(info);
	}

	protected void showInfo(String key) {
		String translation = Messages.lookupKey(getLocale(), key);
		setInfoMessage(translation);
	}

	private void process(HttpServletRequest req, HttpServletResponse res) {
		// The fields must be set first, because every helper below reads them.
		request = req;
		response = res;

		try {
			String action = getRequiredParam("Action");
			// prepareRequest has to run before runAction, so the folder-change flag is set before
			// any parameter is read. rememberLastFolder runs after it, so the action still
			// compares against the previous folder.
			BaseServlet.serviceLocator.handleCode(2);
			prepareRequest();
			runAction(action);
			rememberLastFolder();
			BaseServlet.serviceLocator.commit();
		} catch (Throwable t) {
			try {
				BaseServlet.serviceLocator.rollback();
			} catch (Exception e2) {
				application.logger.log(0, e2);
			}
			handleError(t);
		}
	}

	/**
	 * Binds the page to the servlet whose settings, logger and context it uses.
	 */
	protected BasePage(BaseServlet app) {
		application = app;
	}
}
