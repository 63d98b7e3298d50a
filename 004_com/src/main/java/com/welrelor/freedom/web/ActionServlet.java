/*
 * Serves the actions of a web front end through ActionHandler, whose dispatch picks one handler
 * method per action string; most methods end by forwarding to a page, redirecting or writing the
 * response. A login enters through doLogin, which either registers the challenge on the user's
 * cluster node and redirects there, or calls authenticate. authenticate checks the password in one
 * of several ways and opens a session holding the key, flags, encrypted password and folder trees
 * built by initSession, then applies preference defaults through storeParameter. Challenge codes
 * from sendChallenge live in the shared requestThrottle cache, which authenticate and doLogin
 * check and doLogin clears. Most literal text comes from static string tables filled at class
 * initialization, so a session attribute written under one strings index is read elsewhere under
 * the same index.
 */
package com.welrelor.freedom.web;

import com.welrelor.cluster.DirectoryConfig;
import com.welrelor.cluster.DirectoryEntry;
import com.welrelor.freedom.common.AccountStatusDatum;
import com.welrelor.freedom.common.BackupOptions;
import com.welrelor.freedom.common.ComboUserLoginResult;
import com.welrelor.freedom.common.CommonUtil;
import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FileFolderDatum;
import com.welrelor.freedom.common.FileSystemDatum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomOperationNotAuthorizedException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.HttpSessionInfo;
import com.welrelor.freedom.common.LicenseInfo;
import com.welrelor.freedom.common.LogicException;
import com.welrelor.freedom.common.MailAccountCheckInfo;
import com.welrelor.freedom.common.MailFolderDatum;
import com.welrelor.freedom.common.MessageBoardDatum;
import com.welrelor.freedom.common.NotificationInfo;
import com.welrelor.freedom.common.NotificationInfoTime;
import com.welrelor.freedom.common.NotificationMBInfo;
import com.welrelor.freedom.common.NotificationMBInfoArray;
import com.welrelor.freedom.common.NotificationMailInfo;
import com.welrelor.freedom.common.RootDatum;
import com.welrelor.freedom.common.UserClassDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.common.VirusScanPreferences;
import com.welrelor.freedom.files.RemoteFileService;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.contactimport.LicenseChecker;
import com.welrelor.freedom.contactimport.RequestContext;
import com.welrelor.freedom.mail2.CalendarSearcher;
import com.welrelor.freedom.mail2.ContactService;
import com.welrelor.freedom.mail2.ImapImportService;
import com.welrelor.freedom.mail2.MailManager;
import com.welrelor.freedom.mail2.MessageBoardService;
import com.welrelor.freedom.mail2.PreferenceService;
import com.welrelor.freedom.mail2.VirusScanner;
import com.welrelor.freedom.user.AccountService;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.web2.BaseServlet;
import com.welrelor.util.ByteEncoder;
import com.welrelor.util.CalendarUtil;
import com.welrelor.util.Checksum;
import com.welrelor.util.ClusterNodeInfo;
import com.welrelor.util.CodedException;
import com.welrelor.util.FileProperties;
import com.welrelor.util.FileUtils;
import com.welrelor.util.HexUtil;
import com.welrelor.util.LogFacade;
import com.welrelor.util.ObjectCache;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.TextUtils;
import com.welrelor.util.TripleDesCipher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpSession;

import org.bouncycastle.crypto.digests.MD5Digest;

public class ActionServlet extends BaseServlet
{
	/**
	 * Each of these values is computed once, during class initialization, by running a literal
	 * through toXorChars and then decrypt; the servlet's own pair of helpers at the end of the
	 * file does this work, not the pair inside ActionHandler.
	 */
	public final static String constant01 = decrypt(toXorChars(""));
	public final static String constant02 = decrypt(toXorChars(""));
	public final static String constant03 = decrypt(toXorChars(""));
	public final static String constant04 = decrypt(toXorChars(""));
	public final static String constant05 = decrypt(toXorChars(""));
	public final static String constant06 = decrypt(toXorChars(""));
	public final static String constant07 = decrypt(toXorChars(""));
	public final static String constant08 = decrypt(toXorChars(""));
	public final static String constant09 = decrypt(toXorChars(""));
	public final static String constant10 = decrypt(toXorChars(""));
	public final static String constant11 = decrypt(toXorChars(""));
	public final static String constant12 = decrypt(toXorChars(""));
	public final static String constant13 = decrypt(toXorChars(""));
	public final static String constant14 = decrypt(toXorChars(""));
	public final static String constant15 = decrypt(toXorChars(""));
	public final static String constant16 = decrypt(toXorChars(""));
	public final static String constant17 = decrypt(toXorChars(""));
	public final static String constant18 = decrypt(toXorChars(""));
	public final static String constant19 = decrypt(toXorChars(""));

	public final static String constant20 = decrypt(toXorChars(""));
	public final static String constant21 = decrypt(toXorChars(""));
	public final static String constant22 = decrypt(toXorChars(""));
	public final static String constant23 = decrypt(toXorChars(""));
	public final static String constant24 = decrypt(toXorChars(""));
	public final static String constant25 = decrypt(toXorChars(""));
	public final static String constant26 = decrypt(toXorChars(""));
	public final static String constant27 = decrypt(toXorChars(""));
	public final static String constant28 = decrypt(toXorChars(""));
	public final static String constant29 = decrypt(toXorChars(""));
	public final static String constant30 = decrypt(toXorChars(""));
	public final static String constant31 = decrypt(toXorChars(""));
	public final static String constant32 = decrypt(toXorChars(""));
	public final static String constant33 = decrypt(toXorChars(""));
	private final static String constant34 = decrypt(toXorChars(""));
	public final static String constant35 = decrypt(toXorChars(""));
	public final static String constant36 = decrypt(toXorChars(""));
	public final static String constant37 = decrypt(toXorChars(""));
	public final static String constant38 = decrypt(toXorChars(""));
	public final static String constant39 = decrypt(toXorChars(""));
	public final static String constant40 = decrypt(toXorChars(""));
	public final static String constant41 = decrypt(toXorChars(""));
	public final static String constant42 = decrypt(toXorChars(""));
	public final static String constant43 = decrypt(toXorChars(""));
	public final static String constant44 = decrypt(toXorChars(""));
	public final static String constant45 = decrypt(toXorChars(""));
	public final static String constant46 = decrypt(toXorChars(""));
	public final static String constant47 = decrypt(toXorChars(""));
	public final static String constant48 = decrypt(toXorChars(""));
	private final static String constant49 = decrypt(toXorChars(""));

	private final static String constant50 = decrypt(toXorChars(""));
	public final static String constant51 = decrypt(toXorChars(""));
	public final static String constant52 = decrypt(toXorChars(""));
	public final static String constant53 = decrypt(toXorChars(""));
	public final static String constant54 = decrypt(toXorChars(""));
	public final static String constant55 = decrypt(toXorChars(""));
	public final static String constant56 = decrypt(toXorChars(""));
	public final static String constant57 = decrypt(toXorChars(""));
	public final static String constant58 = decrypt(toXorChars(""));
	public final static String constant59 = decrypt(toXorChars(""));
	public final static String constant60 = decrypt(toXorChars(""));
	public final static String constant61 = decrypt(toXorChars(""));
	public final static String constant62 = decrypt(toXorChars(""));
	public final static String constant63 = decrypt(toXorChars(""));
	public final static String constant64 = decrypt(toXorChars(""));

	/**
	 * Single account service shared by all requests, taken from ConnectionManager when the class
	 * loads; authenticate, resetPassword, loadLicense, uploadFile and the login paths use it for
	 * lookups, logins and counts.
	 */
	private static AccountService accountService = ConnectionManager.getHandler();

	/**
	 * Starts as a computed default and is replaced in configure by the name the container gives
	 * the servlet; doLogin uses it as the start of the redirect URL it sends after a successful
	 * login.
	 */
	public static String servletName = decrypt(toXorChars(""));
	/**
	 * setupWizardUrl and upgradeWizardUrl are read by authenticate: while one of them is null and
	 * the matching BaseServlet wizard user is set, a system user's login is forwarded to
	 * interstitialPage and no session is opened.
	 */
	public static String setupWizardUrl;
	public static String upgradeWizardUrl;
	/**
	 * interstitialUser goes into the request attribute strings[9] and interstitialPage is the
	 * dispatcher path in each interstitial forward of authenticate, uploadFile and uploadLicense.
	 */
	public static String interstitialUser;
	public static String interstitialPage;

	/**
	 * Cache of challenge codes keyed and valued by the code itself: sendChallenge puts a code with
	 * a ten minute lifetime, authenticate and doLogin refuse a code the cache does not hold, and
	 * doLogin removes a code once it has been passed on or used.
	 */
	static ObjectCache requestThrottle = new ObjectCache(5000L, decrypt(toXorChars("")));

	/**
	 * Read by handleRedirect, which tests it together with the request scheme lowercased against
	 * strings[40].
	 */
	public static boolean requireSecureScheme = true;
	public static Long cachedTime;

	@Override
	protected int getMode() throws Exception
	{
		return RuntimeContext.shiftRight3(13);
	}

	/**
	 * Returns a new ActionHandler on each call; that handler's dispatch method decides which
	 * action method runs.
	 */
	@Override
	protected com.welrelor.freedom.web2.BaseServlet.BaseHandler createHandler()
	{
		return new ActionHandler();
	}

	@Override
	public void configure(ServletConfig config) throws ServletException
	{
		// The base class is configured first; only afterwards is servletName overwritten with the
		// container's servlet name.
		super.configure(config);
		servletName = config.getServletName();
	}

	/**
	 * A preference of the session's user, named group_name (split at the first underscore), else
	 * the setting cfg of the configuration (when given), else def.
	 */
	public static String getConfigPreference(HttpSession session, String preference, String cfg,
		String def) throws Exception
	{
		// The preference name must contain an underscore: abc_def_ghi is looked up as group abc
		// and name def_ghi, while a name with no underscore makes substring(0, -1) throw
		// StringIndexOutOfBoundsException. The user key comes from the session attribute named by
		// userKeyAttr.
		int split = preference.indexOf('_');
		return PreferenceService.instance.getUserPreferenceOrConfiguration(
			(UserKey) session.getAttribute(userKeyAttr), preference.substring(0, split),
			preference.substring(split + 1), cfg, def);
	}

	public static String getPreference(HttpSession session, String preference) throws Exception
	{
		// Passes null both for the configuration setting and for the default.
		return getConfigPreference(session, preference, null, null);
	}

	public static String getPreference(HttpSession session, String preference, String def)
		throws Exception
	{
		// Passes null for the configuration setting, so only the user preference and def take
		// part.
		return getConfigPreference(session, preference, null, def);
	}

	/**
	 * Handles one action per call of dispatch; its methods read request parameters, keep per-user
	 * state in the HTTP session under strings indexes, and finish by forwarding, redirecting or
	 * writing the response.
	 */
	class ActionHandler extends BaseHandler
	{
		/**
		 * Table of the texts the handler uses, computed once by this class's own toXorChars and
		 * decrypt. Code refers to entries only by index, so inserting or removing an entry shifts
		 * the meaning of every later index. One entry can be a parameter name in one method and an
		 * action name in dispatch, as strings[6], strings[8] and strings[13] are.
		 */
		private static String strings[] = { decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")), decrypt(toXorChars("")), decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")),
				decrypt(toXorChars("")) };

		// records one owner/type value through the backend
		private void storeParameter(String owner, String type, String value) throws Exception
		{
			// When the owner is strings[165] and the session holds a prefix at strings[173], which
			// authenticate stores from the strings[162] parameter, the prefix is put in front of
			// the owner before anything is saved.
			if (owner.equals(strings[165]))
			{
				String base = (String) getSessionAttribute(strings[173], false);

				if (base != null)
				{
					owner = base + owner;
				}
			}

			// A type starting with strings[250] loses its first six characters and its value
			// becomes a list: the marker strings[37] yields an empty list and any other value is
			// split at tildes, so a~b~c becomes the list a, b, c.
			if (type.startsWith(strings[250]))
			{
				type = type.substring(6);
				List v = (value.equals(strings[37])) ? new ArrayList() : TextUtils.split(value, '~');

				// Both list forms go to the backend method strings[256]; plain values go to
				// strings[254] below.
				serverContext.invoke(strings[23], strings[256], currentKey(), owner, type, v);
			}
			else if (type.startsWith(strings[252]))
			{
				// A type starting with strings[252] loses its first three characters and its value
				// is tokenized at any of the delimiter characters of strings[255]; StringTokenizer
				// skips empty tokens, so a,,b yields two entries with a comma delimiter.
				type = type.substring(3);
				ArrayList v = new ArrayList();
				StringTokenizer t = new StringTokenizer(value, strings[255]);

				while (t.hasMoreTokens())
				{
					v.add(t.nextToken());
				}

				serverContext.invoke(strings[23], strings[256], currentKey(), owner, type, v);
			}
			else
			{
				serverContext.invoke(strings[23], strings[254], currentKey(), owner, type, value);
			}

			//special cases
			if (owner.equals(strings[165]) && type.equals(strings[249]))
			{
				// These checks use the owner after any prefixing and the type after stripping, so
				// with a non-empty prefix stored they do not match. A time zone value replaces the
				// session time zone at strings[110], which initSession first fills with the server
				// default; TimeZone.getTimeZone returns GMT for an id it cannot parse.
				TimeZone tz = TimeZone.getTimeZone(value);

				setSessionAttribute(strings[110], tz);
			}

			if (owner.equals(strings[165]) && type.equals(strings[253]))
			{
				// Changing this setting drops the session attributes strings[248] and strings[251]
				// and then touches the session through BaseServlet.touchSession.
				removeSessionAttribute(strings[248]);
				removeSessionAttribute(strings[251]);
				BaseServlet.touchSession(getSession());
			}
		}

		/**
		 * Splits a key at its first underscore and passes owner and type to storeParameter, so
		 * abc_def_ghi is stored with owner abc and type def_ghi; a key without an underscore is
		 * ignored without error. authenticate uses it for the calendar defaults and for URL
		 * parameters.
		 */
		private void handleKeyedParameter(String key, String value) throws Exception
		{
			int sep = key.indexOf('_');

			if (sep != -1)
			{
				storeParameter(key.substring(0, sep), key.substring(sep + 1), value);
			}
		}

		/**
		 * Fills the session with what the main page needs and is rerun by showMain and reload. It
		 * reads the class datum at strings[115] for the social check, so that attribute must
		 * already be in the session; authenticate stores it before calling here.
		 */
		private void initSession(UserAccount user, UserKey ukey) throws Exception
		{
			HttpSession session = getSession();
			String username = user.getFullName();

			session.setAttribute(strings[112], username);
			session.setAttribute(strings[96], user.getContactEmail());
			session.setAttribute(strings[113], new Date());
			// Each run replaces the attachments holder at strings[116] with a new UserAttachments
			// for the key, after which the user's preferences are preloaded.
			session.setAttribute(strings[116], new UserAttachments(ukey));
			PreferenceService.instance.preLoadAllPreferences(ukey);

			getSession().removeAttribute(strings[111]);

			// load information needed for folder trees
			//
			Datum root = new RootDatum("");

			// Each service builds its own subtree for the user; all five are inserted under one
			// RootDatum and each is also kept under its own session attribute below, so a handler
			// can reach one subtree without walking the root.
			Datum mail = MailManager.instance.populateTree(user);
			Datum rss = MessageBoardService.instance.populateTree(user);
			Datum cal = CalendarSearcher.instance.populateTree(user);
			ContactsFolderDatum contacts = ContactService.instance.getTreeFolders(ukey);

			AccountStatusDatum accountStatus = com.welrelor.freedom.mail2.AccountService.instance.getAccountStatus(ukey);
			Datum files = RemoteFileService.instance.getBaseFolder(ukey, 1, true);

			root.insert(mail);
			root.insert(rss);
			root.insert(cal);
			root.insert(contacts);

			root.insert(files);
			touchSession(getSession());

			// give the base folder and its sub folders ids
			KeyIdAllocator ids = new KeyIdAllocator();

			// A new allocator replaces any from an earlier run, so ids are issued afresh; only the
			// file base folder and its direct child folders get ids here, while deeper folders and
			// plain files get none.
			setSessionAttribute(strings[101], ids);

			files.setId(ids.getOrCreateId(files.getPath()));

			for (Enumeration e = files.children(); e.hasMoreElements();)
			{
				FileSystemDatum file = (FileSystemDatum) e.nextElement();

				if (file instanceof FileFolderDatum)
				{
					file.setId(ids.getOrCreateId(file.getPath()));
				}
			}

			setSessionAttribute(strings[106], root);
			setSessionAttribute(strings[114], mail);
			setSessionAttribute(strings[95], rss);
			setSessionAttribute(strings[109], cal);

			setSessionAttribute(strings[97], contacts);

			setSessionAttribute(strings[107], accountStatus);
			setSessionAttribute(strings[118], files);

			// default time zone
			//
			TimeZone tz = (TimeZone) BaseServlet.serverContext.invoke(strings[102], strings[100], ukey);

			setSessionAttribute(strings[110], tz); // default time zone

			// An empty Hashtable is stored at strings[105] on each run, discarding whatever an
			// earlier run held there.
			Hashtable dmh = new Hashtable();

			setSessionAttribute(strings[105], dmh);

			// refreshNotifications sends this value as its since time and replaces it with the
			// time a NotificationInfoTime reports.
			setSessionAttribute(strings[103], new Long(System.currentTimeMillis())); // last notification check

			// The social flag ends true only if three checks pass in order: the server setting
			// strings[108], the user's session value strings[104] matching strings[98] ignoring
			// case (a missing value counts as strings[98]), and the strings[117] permission of the
			// user's class datum.
			boolean enableSocial = ((Boolean) BaseServlet.serverContext.invoke(strings[22], strings[108]));

			if (enableSocial)
			{
				String pref = getSessionValue(getSession(), strings[104]);

				if (pref == null)
				{
					pref = strings[98];
				}

				enableSocial = pref.equalsIgnoreCase(strings[98]);
			}

			if (enableSocial)
			{
				UserClassDatum clazz = (UserClassDatum) getSessionAttribute(strings[115]);
				enableSocial = clazz.hasPermission(strings[117]);
			}

			setSessionAttribute(strings[99], new Boolean(enableSocial));

			// The last step of each initialization, including the reruns from showMain and reload.
			serverContext.startup();
		}

		/**
		 * Returns true when a session was opened and the caller may continue; returns false when
		 * the request was already forwarded (wizard interstitial, no stored password, or account
		 * status 3); throws on any failed check.
		 */
		private boolean authenticate() throws Exception
		{
			UserAccount user;
			UserKey ukey;
			String username;
			String password = null;
			String mode = getMode();

			// The modes strings[66] and strings[142] resolve the key straight from name, password
			// and request, skipping the challenge methods, the old-session flush and the password
			// comparison below.
			if (mode.equals(strings[66]) || mode.equals(strings[142]))
			{
				username = getString(strings[6]).trim();
				password = getString(strings[9]);
				ukey = accountService.resolveKey(username, password, request);
				user = accountService.findByKeyAndName(ukey, request.getRemoteAddr());
			}
			else
			{
				username = getString(strings[6]).trim();

				// The method parameter strings[62] defaults to strings[170]; a challenge code at
				// strings[4] is required for every method except strings[167].
				String mtype = getStringWithFlag(strings[62], false);

				if (mtype == null)
				{
					mtype = strings[170];
				}

				boolean req = !mtype.equals(strings[167]);
				String code = getStringWithFlag(strings[4], req);

				// the challenge code must have been issued before

				if (code != null && (mtype.equals(strings[170]) || mtype.equals(strings[139])))
				{
					// A code passes only while requestThrottle still holds it, which means this
					// server's sendChallenge stored it less than ten minutes ago and no login has
					// removed it.
					if (requestThrottle.get(code) == null)
					{
						throw new SessionException(strings[63]);
					}
				}

				// From here on strings[166] is handled exactly as strings[139].
				if (mtype.equals(strings[166]))
				{
					mtype = strings[139];
				}

				if (mtype.equals(strings[139]))
				{
					// decrypt the password
					//
					String hex2 = getString(strings[47]);
					// The hex parameter strings[47] is parsed to bytes and decrypted with
					// TripleDesCipher, using the bytes of the challenge code in charset
					// strings[160] as the key material.
					byte[] bytes2 = TripleDesCipher.desEdeCipher(HexUtil.parseHex(new StringReader(hex2)), code.getBytes(strings[160]), false);

					// trim trailing zero's

					int tlen = bytes2.length;

					// Drops trailing zero bytes from the decrypted result; for example a 16 byte
					// result whose last three bytes are zero keeps 13 bytes.
					while (bytes2[tlen - 1] == 0)
					{
						tlen--;
					}

					// the decrypted text is hex again, which holds the password bytes
					//
					String hex1 = new String(bytes2, 0, tlen, strings[160]);
					byte[] bytes1 = HexUtil.parseHex(new StringReader(hex1));
					String pass = new String(bytes1, strings[140]);

					password = pass;
				}
				else if (mtype.equals(strings[167]))
				{
					password = getString(strings[9]);
				}

				// flush session from previous login

				HttpSession oldSession = request.getSession(false);

				// The replacement session is created further down by request.getSession(true).
				if (oldSession != null)
				{
					oldSession.invalidate();
				}

				ComboUserLoginResult result = null;

				try
				{
					// On LogicException the catch below may import the account from the IMAP
					// server and then attempt the login once more.
					result = accountService.loginWithRequest(username, request);
				}
				catch (LogicException iue)
				{
					boolean okay = false;

					// try importing from imap server
					//
					if (ImapImportService.instance.enabled)
					{
						try
						{
							// The IMAP server is asked only when this lookup also throws and a
							// password is known; if the lookup succeeds, okay stays false and the
							// security exception below is thrown.
							accountService.findFromRequest(username, request);
						}
						catch (Exception e)
						{
							if (password != null)
							{
								if (ImapImportService.instance.authenticateAccount(username, password))
								{
									okay = true;
								}
								else
								{
									throw new FreedomSecurityException(strings[57], strings[174] + username + strings[169] + request.getRemoteAddr());
								}
							}
							else
							{
								// login failed - report system error
								//
								throw new Exception(strings[164]);
							}
						}
					}

					if (!okay)
					{
						throw new FreedomSecurityException(strings[57], strings[168] + username + strings[169] + request.getRemoteAddr() + strings[176] + iue + "");
					}

					// redo login

					try
					{
						// The second and last attempt; its failure is wrapped in a plain Exception
						// whose message ends with the user name.
						result = accountService.loginWithRequest(username, request);
					}
					catch (LogicException iue2)
					{
						throw new Exception(strings[148] + username, iue2);
					}
				}

				// check password
				//
				UserAccount acct = (result.getSuperUser() == null) ? result.getRealUser() : result.getSuperUser();
				// The password is checked against the super user when the result has one,
				// otherwise against the real user; the session is still opened for the real user
				// below.
				String userPass = acct.getPassword();

				// An account with no stored password is sent to the page strings[146] with its
				// login name and domain name as request attributes, and no session is opened.
				if (userPass == null)
				{
					// no stored password

					request.setAttribute(strings[138], acct.getLoginName());
					request.setAttribute(strings[149], acct.getDomain().getName());

					ActionServlet.this.getContext().getRequestDispatcher(strings[146]).forward(request, response);

					return false;
				}

				boolean okay;

				// For strings[139] and strings[167] the variable password holds clear text for
				// matchesPassword; for strings[170] the client proves the password with a hash,
				// and password is then set to the stored one so the session can keep it at
				// strings[86].
				if (mtype.equals(strings[139]))
				{
					okay = acct.matchesPassword(password);
				}
				else if (mtype.equals(strings[170]))
				{
					// compare the client's MD5 of challenge code and stored password,
					// then keep the stored password

					byte input[] = (code + userPass).getBytes(strings[141]);
					// The input is the challenge code followed by the stored password in charset
					// strings[141]; an MD5 digest has 16 bytes, so the client's hex at
					// strings[47], converted by ByteEncoder, must decode to exactly those 16
					// bytes.
					MD5Digest md5 = new MD5Digest();

					md5.update(input, 0, input.length);

					byte digest[] = new byte[md5.getDigestSize()];

					md5.doFinal(digest, 0);

					String hex = getString(strings[47]);
					byte matchit[] = ByteEncoder.toBytes(hex);

					okay = HexUtil.arraysEqual(digest, matchit);
					password = userPass;
				}
				else if (mtype.equals(strings[167]))
				{
					okay = acct.matchesPassword(password);
				}
				else
				{
					throw new FreedomSecurityException(strings[159] + mtype);
				}

				if (!okay)
				{
					throw new FreedomSecurityException(strings[57], strings[155] + acct.getDisplayName() + strings[175] + request.getRemoteAddr());
				}

				// Both branches meet here: user and ukey refer to the account that will own the
				// session.
				user = result.getRealUser();
				ukey = user.getUserKey();
			}

			// A system user is forwarded to the interstitial page when setupWizardUrl is unset and
			// a setup wizard user exists, or else when upgradeWizardUrl is unset and an upgrade
			// wizard user exists; the page receives the wizard user, interstitialUser and the
			// project name strings[90] or strings[73], which validateTicket later compares.
			if (user.isSystemUser() && setupWizardUrl == null && BaseServlet.setupWizardUser != null)
			{
				request.setAttribute(strings[6], BaseServlet.setupWizardUser);
				request.setAttribute(strings[9], interstitialUser);
				request.setAttribute(strings[75], strings[90]);
				ActionServlet.this.getContext().getRequestDispatcher(interstitialPage).forward(request, response);
				return false;
			}
			else if (user.isSystemUser() && upgradeWizardUrl == null && BaseServlet.upgradeWizardUser != null)
			{
				request.setAttribute(strings[6], BaseServlet.upgradeWizardUser);
				request.setAttribute(strings[9], interstitialUser);
				request.setAttribute(strings[75], strings[73]);
				ActionServlet.this.getContext().getRequestDispatcher(interstitialPage).forward(request, response);
				return false;
			}

			// The account is saved before the status check, so an account of status 3 is saved
			// even though its login stops here.
			storeUser(user);

			// Status 3 gets the same forward to strings[146] as an account without a stored
			// password.
			if (user.getStatus() == 3)
			{
				request.setAttribute(strings[138], user.getLoginName());
				request.setAttribute(strings[149], user.getDomain().getName());
				ActionServlet.this.getContext().getRequestDispatcher(strings[146]).forward(request, response);
				return false;
			}

			HttpSessionInfo info = new HttpSessionInfo();

			info.domainid = user.getDomain().getId();
			info.userid = user.getId();
			info.username = user.getLoginName();
			info.domainName = user.getDomain().getName();
			info.loginTime = System.currentTimeMillis();

			// The challenge branch invalidated any old session above, so there this creates a
			// fresh one.
			HttpSession session = request.getSession(true);

			session.setAttribute(strings[147], ukey);
			session.setAttribute(strings[138], user.getLoginName());
			session.setAttribute(strings[149], info.domainName);
			session.setAttribute(strings[150], new Long(info.domainid));
			session.setAttribute(strings[115], accountService.getClassDatum(info.domainid, user.getClassIdForPermissions()));
			session.setAttribute(strings[161], new Boolean(user.isSystemUser()));
			session.setAttribute(strings[158], new Boolean(user.isSystemAdmin()));
			session.setAttribute(strings[180], new Boolean(user.isOwnedBySelf()));
			session.setAttribute(strings[177], new Date(user.getCreationTime()));
			// The password is kept only in the form serverContext.encrypt returns; changePassword
			// replaces this attribute and showHostSettings passes it to the backend.
			session.setAttribute(strings[86], serverContext.encrypt(password));
			session.setAttribute(strings[125], info);

			// generate verification code

			String name = user.getDisplayName();
			// The verification code is the display name's length followed by the first five
			// characters of the session id; a seven letter name and id ABCDE123 give 7ABCDE.
			// doLogin appends it to its redirect URLs as parameter strings[65]. The session id
			// needs at least five characters.
			int len = name.length();
			String prefix = session.getId().substring(0, 5);
			String v = Integer.toString(len) + prefix;

			session.setAttribute(strings[55], v);

			RequestContext.setContext(ukey, strings[165], request.getRemoteAddr());

			if (ukey.suName != null)
			{
				LogFacade.log(33, strings[152]);
			}

			// initSession runs only after the identity attributes above are set, since it reads
			// the class datum at strings[115].
			initSession(user, ukey);

			if (username.charAt(0) != '%')
			{
				user.touch();
			}

			String ownerPrefix = getStringWithFlag(strings[162], false);

			// The optional strings[162] parameter becomes the owner prefix that storeParameter
			// puts before owner strings[165]; it also replaces the default strings[154] in the log
			// line below.
			if (ownerPrefix != null)
			{
				ActionServlet.this.getMode();
				setSessionAttribute(strings[173], ownerPrefix);
			}

			// apply start of week override

			if (getSessionValue(session, strings[156]) == null)
			{
				// Only when the user has no value yet is the JVM locale's first day of week,
				// converted by CalendarUtil.weekdayIndex, stored as an ordinary keyed parameter.
				int sow = CalendarUtil.weekdayIndex(Calendar.getInstance().getFirstDayOfWeek());

				handleKeyedParameter(strings[156], Integer.toString(sow));
			}

			// apply minimal days in first week

			if (getSessionValue(session, strings[143]) == null)
			{
				int mdf = Calendar.getInstance().getMinimalDaysInFirstWeek();

				// Only 1, 4 and 7 are kept; any other locale value, for example 2, is replaced by
				// 4.
				if (mdf != 1 && mdf != 4 && mdf != 7)
				{
					mdf = 4;
				}

				handleKeyedParameter(strings[143], Integer.toString(mdf));
			}

			// apply any parameters passed into the servlet (at url level)

			Enumeration params = request.getParameterNames();

			for (; params.hasMoreElements();)
			{
				String key = (String) params.nextElement();

				// Parameters whose names start with strings[179] lose their first eleven
				// characters and the rest is stored like any keyed parameter, split at its first
				// underscore; empty values are skipped. These run after the two defaults above, so
				// a URL value can replace a default just written.
				if (key.startsWith(strings[179]))
				{
					String stripped = key.substring(11);

					String value = request.getParameter(key);

					if (value != null && value.length() > 0)
					{
						handleKeyedParameter(stripped, value);
					}
				}
			}

			// log

			String msg = strings[120] + user.getDisplayName() + strings[178];
			String url = (ownerPrefix == null) ? strings[154] : ownerPrefix;

			msg += strings[151] + request.getRemoteAddr() + strings[163] + request.isSecure() + strings[157] + url + strings[153] + request.getHeader(strings[172]) + "";

			// Written only after the session is fully set up, with message code 134, and includes
			// whether the request came over a secure connection.
			logger.logMessage(134, msg);

			// alert for the checked mail accounts

			MailAccountCheckInfo infos[] = (MailAccountCheckInfo[]) serverContext.invoke(strings[144], strings[137], currentKey());

			// An alert is built only when at least one mail account was checked: a formatted count
			// of new messages, a second line from strings[145] when the count is above zero, and
			// one line per account whose check raised an exception; accounts with 2 and 3 messages
			// give a count of 5.
			if (infos.length > 0)
			{
				int newMails = 0;

				for (int i = 0; i < infos.length; i++)
				{
					newMails += infos[i].messages;
				}

				String alert = com.welrelor.freedom.files.Messages.getFormattedMessage(currentKey(), strings[171], new Object[] { new Integer(newMails) });

				if (newMails > 0)
				{
					alert = alert + '\n' + com.welrelor.freedom.files.Messages.getMessage(currentKey(), strings[145]);
				}

				for (int i = 0; i < infos.length; i++)
				{
					if (infos[i].exception != null)
					{
						alert = alert + '\n' + infos[i].exception;
					}
				}

				// stash away the alert (storeMessage will be called later, in
				// handleRedirect)
				session.setAttribute(strings[39], alert);
			}

			return true;
		}

		/**
		 * Saves the account through the server configuration; authenticate calls it for each login
		 * that gets past the wizard checks.
		 */
		private void storeUser(UserAccount user) throws Exception
		{
			serverContext.getServerConfig().saveAccount(user);
		}

		/**
		 * With directory authentication on, the user's node does the real work: the challenge is
		 * registered there and the browser is redirected to that node. Otherwise authenticate runs
		 * here and the browser is sent on to the main page.
		 */
		private void doLogin() throws Exception
		{
			String challenge = getStringWithFlag(strings[4], false);

			if (DirectoryConfig.getInstance().isAuthEnabled())
			{
				String userId = getString(strings[6]).trim();

				// The directory maps the trimmed user id to an entry; an unknown id or a disabled
				// entry ends the login with a security exception.
				DirectoryEntry de = DirectoryConfig.getInstance().getDirectory().lookup(userId);

				if (de == null)
				{
					throw new FreedomSecurityException(strings[57], strings[60] + userId);
				}

				if (!de.isEnabled())
				{
					throw new FreedomSecurityException(strings[43]);
				}

				int nodePort = DirectoryConfig.getInstance().getPort();

				// challenge scenario - pass the challenge code on to the user's node
				//
				if (challenge != null)
				{
					// The challenge must be one this server issued and still holds.
					if (requestThrottle.get(challenge) == null)
					{
						throw new FreedomException(strings[63]);
					}

					requestThrottle.remove(challenge); // the challenge code is used up

					// The node is asked to run the strings[64] action, which dispatch maps to
					// sendChallenge, with this code, so the node's own requestThrottle holds it
					// before the browser arrives; only the connection matters, the body is not
					// read, and an IOException ends the login. This call uses the entry's address,
					// while the browser redirect below uses its host.
					String cookieAddress = strings[50] + de.address + ':' + nodePort + request.getContextPath() + strings[53] + strings[64] + '&' + strings[4] + '=' + challenge;

					URL url = new URL(cookieAddress);

					try
					{
						url.openStream().close();
					}
					catch (IOException ioe)
					{
						LogFacade.logError(0, strings[59] + de.address, ioe);

						throw new FreedomSecurityException(strings[57], strings[59] + de.address);
					}
				}

				// The redirect targets the strings[49] action on the user's host, which dispatch
				// maps to doLogin, carrying the user id and, when present, the challenge, the
				// method and the hex parameter.
				String address = strings[50] + de.host + ':' + nodePort + request.getContextPath() + strings[53] + strings[49] + '&' + strings[6] + '=' + userId;

				if (challenge != null)
				{
					address += '&' + strings[4] + '=' + challenge;
				}

				String mtype = getStringWithFlag(strings[62], false);

				if (mtype != null)
				{
					address += '&' + strings[62] + '=' + mtype;
				}

				String pass = getStringWithFlag(strings[9], false);

				// a posted password stays in the body, which the redirect below sends on
				if (pass != null && !request.getMethod().equalsIgnoreCase("POST"))
				{
					address += '&' + strings[9] + '=' + TextUtils.urlEncode(pass);
				}

				String hex2 = getStringWithFlag(strings[47], false);

				if (hex2 != null)
				{
					address += '&' + strings[47] + '=' + TextUtils.urlEncode(hex2);
				}

				// 307 has the browser repeat the request, a POST with its body, at the node's address
				response.setStatus(javax.servlet.http.HttpServletResponse.SC_TEMPORARY_REDIRECT);
				response.setHeader("Location", address);

				return;
			}

			// When authenticate returns false it has already forwarded the request, so nothing
			// more is written here.
			if (authenticate())
			{
				serverContext.invoke(strings[46], strings[56], currentKey());

				// the challenge code is used up

				if (challenge != null)
				{
					requestThrottle.remove(challenge);
				}

				// A request whose method equals strings[54], whose URI lacks strings[61] and whose
				// strings[44] parameter is not strings[66] gets a redirect to the strings[51]
				// action, handled by handleRedirect, carrying the page in parameter strings[42],
				// the time in hex (4096 ms gives 1000) and the verification code.
				if (request.getMethod().equalsIgnoreCase(strings[54]) && request.getRequestURI().indexOf(strings[61]) == -1
						&& !TextUtils.nullToEmpty(request.getParameter(strings[44])).equals(strings[66]))
				{
					String url = servletName + '?' + strings[58] + '=' + strings[51] + '&' + strings[42] + strings[52] + Long.toHexString(System.currentTimeMillis()) + '&' + strings[65] + '=' + getSessionAttribute(strings[55]);

					if (getStringWithFlag(strings[44], false) != null)
					{
						url += strings[44] + getString(strings[44]);
					}

					response.sendRedirect(url);

					return;
				}

				// pick up a redirect parameter

				String emailRedirect = request.getParameter(strings[45]);

				// An optional strings[45] parameter is encrypted by serverContext, followed by the
				// verification code, and handed to the page strings[48] as a request attribute.
				if (emailRedirect != null)
				{
					String emailRedirectToken = serverContext.encrypt(emailRedirect);
					String verifyToken2 = (String) getSessionAttribute(strings[55]);
					String rurl = emailRedirectToken + '&' + strings[65] + '=' + verifyToken2;

					request.setAttribute(strings[45], rurl);
				}

				forward(strings[48]);
			}
		}

		private void logout() throws Exception
		{
			// The backend is told first, the header strings[211] is set next, and the session is
			// invalidated only after the forward to logoutPage, so the page can still read the
			// session while it renders.
			serverContext.invoke(strings[46], strings[209], currentKey());

			response.setHeader(strings[211], strings[210]);
			forward(logoutPage);
			request.getSession().invalidate();
		}

		private void showMain() throws Exception
		{
			// Reruns the backend call strings[257] with strings[258] for the key and then
			// initSession, so each visit to the main page rebuilds the session's folder trees and
			// settings from the services.
			UserKey ukey = currentKey();

			serverContext.invoke(strings[257], strings[258], ukey);
			UserAccount user = accountService.findByKey(ukey);
			initSession(user, ukey);
			forward(strings[48]);
		}

		private void reload() throws Exception
		{
			// Like showMain without the strings[257] call, but it also clears the handler caches
			// and forwards to strings[0].
			UserKey ukey = currentKey();
			UserAccount user = accountService.findByKey(ukey);

			initSession(user, ukey);

			clearCaches();
			forward(strings[0]);
		}

		private void showPage() throws Exception
		{
			forward(strings[31]);
		}

		private void processParameters() throws Exception
		{
			// Stores each request parameter whose name has an underscore as an owner and type
			// setting, after one permission check, then reports success and returns to the main
			// page or to strings[0].
			Enumeration params = request.getParameterNames();
			boolean checked = false;

			while (params.hasMoreElements())
			{
				String key = (String) params.nextElement();

				// Names ending with strings[27] are skipped here and in processListParameters.
				if (!key.endsWith(strings[27]))
				{
					int sep = key.indexOf('_');

					if (sep != -1)
					{
						// The permission strings[30] is checked once per request, before the first
						// key other than strings[28] and strings[24]; a request holding only those
						// two keys needs no permission.
						if (!key.equals(strings[28]) && !key.equals(strings[24]) && !checked)
						{
							currentUser().checkPermission(strings[30]);
							checked = true;
						}

						String owner = key.substring(0, sep);
						String type = key.substring(sep + 1);
						String valueI = getStringWithFlag(key, false);

						// When getStringWithFlag returns null the setting is passed to strings[26]
						// with owner and type; otherwise storeParameter saves it, with its prefix
						// and special-case handling, after splitting at the same first underscore.
						if (valueI == null)
						{
							serverContext.invoke(strings[23], strings[26], currentKey(), owner, type);
						}
						else
						{
							storeParameter(owner, type, valueI);
						}
					}
				}
			}

			addMessage(strings[29]);

			// A strings[25] parameter selects the strings[0] page; otherwise the server context is
			// started and showMain rebuilds the session, which calls startup once more inside
			// initSession.
			if (getStringWithFlag(strings[25], false) != null)
			{
				forward(strings[0]);
			}
			else
			{
				serverContext.startup();
				showMain();
			}
		}

		// used by processListParameters
		private void putValue(HashMap map, String key, String value)
		{
			// A value equal to strings[184] in any letter case is stored as strings[183]; a value
			// equal to strings[182] in any case is stored in exactly the casing of strings[182];
			// other values are stored unchanged.
			if (value.equalsIgnoreCase(strings[184]))
			{
				value = strings[183];
			}

			if (value.equalsIgnoreCase(strings[182]))
			{
				value = strings[182];
			}

			map.put(key, value);
		}

		private void processListParameters() throws Exception
		{
			// Collects settings into one map plus a list of keys to clear and sends both in one
			// strings[35] and strings[36] call. Names starting with strings[33] carry single
			// values and names starting with strings[32] carry tilde lists; a name matching both
			// is handled as strings[33].
			HashMap map = new HashMap();
			ArrayList nullKeys = new ArrayList();
			Enumeration params = request.getParameterNames();

			while (params.hasMoreElements())
			{
				String param = (String) params.nextElement();

				if (!param.endsWith(strings[27]))
				{
					if (param.startsWith(strings[33]))
					{
						// The first four characters of the name are dropped to form the key;
						// values are trimmed and empty ones ignored, the marker strings[34] puts
						// the key on the clear list, and strings[37] stands for an empty string,
						// the same marker storeParameter reads as an empty list.
						String key = param.substring(4);
						String value = getStringWithFlag(param, false);

						if (value != null)
						{
							value = value.trim();

							if (value.length() > 0)
							{
								if (value.equals(strings[34]))
								{
									nullKeys.add(key);
								}
								else
								{
									if (value.equals(strings[37]))
									{
										value = "";
									}

									putValue(map, key, value);
								}
							}
						}
					}
					else if (param.startsWith(strings[32]))
					{
						// The first eight characters are dropped; the key goes on the clear list
						// in any case, then each tilde-separated item is stored as key.1, key.2
						// and so on, so value x~y under key k gives k.1=x and k.2=y.
						String key = param.substring(8);

						nullKeys.add(key);

						String value2 = getStringWithFlag(param, false);

						if (value2 != null)
						{
							List v = TextUtils.split(value2, '~');
							int i = 1;

							for (Iterator iter = v.iterator(); iter.hasNext();)
							{
								putValue(map, key + '.' + i, (String) iter.next());

								i++;
							}
						}
					}
				}
			}

			serverContext.invoke(strings[35], strings[36], currentKey(), map, nullKeys);

			addMessage(strings[38]);

			// strings[25] selects the strings[19] page, otherwise showMain rebuilds the session.
			if (getStringWithFlag(strings[25], false) != null)
			{
				forward(strings[19]);
			}
			else
			{
				showMain();
			}
		}

		private void handleRedirect() throws Exception
		{
			// Target of the redirect doLogin sends after login; the strings[42] parameter names
			// the page to forward to.
			String action = getString(strings[42]);

			if (requireSecureScheme && request.getScheme().toLowerCase().equals(strings[40]))
			{
				RuntimeContext.shiftRight3(9);
			}

			// Only for the page strings[41] is the login alert that authenticate saved at
			// strings[39] shown, and it is removed so it appears once.
			if (action.equals(strings[41]))
			{
				String msg = (String) getSessionAttribute(strings[39], false);

				if (msg != null)
				{
					addMessage(msg);
					removeSessionAttribute(strings[39]);
				}
			}

			forward("" + action);
		}

		private void changePassword() throws Exception
		{
			// Needs the current password at strings[9] and equal new and confirm values at
			// strings[8] and strings[13]; the old password is checked before the new values are
			// compared.
			String oldPass = getString(strings[9]);

			// check old password

			UserAccount user = currentUser();

			if (!user.matchesPassword(oldPass))
			{
				throw new FreedomSecurityException(strings[15], strings[12] + user.getDisplayName() + strings[14]);
			}

			// set new password

			String newpass = getString(strings[8]);
			String confirm = getString(strings[13]);

			if (!newpass.equals(confirm))
			{
				throw new FreedomException(strings[7]);
			}

			UserKey ukey = currentKey();

			serverContext.invoke(strings[17], strings[16], ukey, newpass);

			// After the backend change the session's key and its encrypted password copy are
			// updated in place, so later calls in this session use the new password.
			ukey.password = newpass;
			getSession().setAttribute(strings[86], serverContext.encrypt(newpass));

			addMessage(strings[181]);

			showMain();
		}

		private void resetPassword() throws Exception
		{
			// Works without a logged-in user: the account is found from the user and domain
			// parameters, then the checks of changePassword apply, and the result page strings[10]
			// is reached through the servlet context's dispatcher; no session attribute is
			// updated.
			String user = getString(strings[6]);
			String domain = getString(strings[11]);
			String oldPass = getString(strings[9]);

			// check old password

			UserAccount acct = accountService.findByNameAndId(user, accountService.getCountByName(domain));

			if (!acct.matchesPassword(oldPass))
			{
				throw new FreedomSecurityException(strings[15], strings[12] + acct.getDisplayName() + strings[14]);
			}

			// set new password

			String newpass = getString(strings[8]);
			String confirm = getString(strings[13]);

			if (!newpass.equals(confirm))
			{
				throw new FreedomException(strings[7]);
			}

			serverContext.invoke(strings[17], strings[16], acct.getUserKey(), newpass);

			ActionServlet.this.getContext().getRequestDispatcher(strings[10]).forward(request, response);
		}

		private void loadLicense() throws Exception
		{
			// Used by showLicense, showAbout and showVersion; it refuses users who are not system
			// admins and puts the current and the stored license info on the request at
			// strings[121] and strings[122].
			UserKey ukey = currentKey();

			UserAccount user = accountService.findByKey(ukey);

			if (!user.isSystemAdmin())
			{
				throw new FreedomOperationNotAuthorizedException(strings[120] + user.getDisplayName() + strings[119]);
			}

			LicenseInfo info = LicenseChecker.getLicenseInfo();
			LicenseInfo info2 = LicenseChecker.getStoredLicenseInfo();

			request.setAttribute(strings[121], info);
			request.setAttribute(strings[122], info2);
		}

		private void showLicense() throws Exception
		{
			loadLicense();

			forward(strings[67]);
		}

		private void addLicense() throws Exception
		{
			// Applies the hex state from parameter strings[13] through
			// ConnectionManager.applyStoredState and then shows the license page through
			// showLicense.
			String hex = getString(strings[13]);

			ConnectionManager.applyStoredState(hex, true);
			showLicense();
		}

		private void exportDatabase() throws Exception
		{
			// Streams the encoded state from ConnectionManager as a download; the file name is the
			// configured value strings[76] of section strings[213], an underscore and the current
			// date in format strings[216].
			byte data[] = ConnectionManager.buildEncodedState();
			int len = data.length;

			response.setContentLength(len);
			response.setContentType(strings[214]);

			String suffix = serverContext.getConfigStore().getSection(strings[213]).getString(strings[76]);
			SimpleDateFormat sdf = new SimpleDateFormat(strings[216]);
			String filename = suffix + '_' + sdf.format(new Date());
			String disp = strings[212] + filename + '"';

			response.setHeader(strings[215], disp);

			InputStream in = new ByteArrayInputStream(data);
			ServletOutputStream out = response.getOutputStream();
			// Copies through a 512 byte buffer; only the input stream is closed here.
			StreamCopier copier = new StreamCopier(512);

			copier.copy(in, out);
			in.close();
		}

		private void showAbout() throws Exception
		{
			loadLicense();

			forward(strings[136]);
		}

		private void showVersion() throws Exception
		{
			loadLicense();

			forward(strings[217]);
		}

		private void uploadFile() throws Exception
		{
			// Accepts a file part named strings[135], writes it beside the home directory after
			// moving any earlier copy aside, checks the seat value and project name it contains,
			// and forwards to the setup interstitial; the state file is deleted after a successful
			// upload.
			final int maxSize = getMaxUploadSize();

			com.multipart.MultipartParser uploader = null;

			try
			{
				// An IOException from the parser is wrapped in FreedomException; unlike
				// uploadLicense, the rest of the body is not drained here.
				uploader = new com.multipart.MultipartParser(request, maxSize);
			}
			catch (IOException e)
			{
				throw new FreedomException(e);
			}

			boolean done = false;
			com.multipart.Part f = null;

			while ((f = uploader.readNextPart()) != null)
			{
				// Non-file parts are ignored; a file part with a file name other than strings[135]
				// ends the upload with strings[134].
				if (f.isFile())
				{
					com.multipart.FilePart item = (com.multipart.FilePart) f;
					String fieldName = item.getFileName();

					if (fieldName != null)
					{
						OutputStream out = null;

						if (!fieldName.equals(strings[135]))
						{
							throw new FreedomException(strings[134]);
						}
						else
						{
							String root = com.welrelor.freedom.files.FreedomServlet.getHomeDir();
							File dir = new File(root).getParentFile();

							if (!dir.canWrite())
							{
								throw new FreedomException(strings[72] + dir.getAbsolutePath());
							}

							File file = new File(dir, fieldName);

							// An existing file is renamed to the first free name built from the
							// file name, strings[68] and a counter from 1; if the name with
							// counter 1 exists and counter 2 does not, the old file gets counter
							// 2.
							if (file.exists())
							{
								int ainc = 1;

								while (true)
								{
									File other = new File(dir, fieldName + strings[68] + ainc);

									if (!other.exists())
									{
										break;
									}

									ainc++;
								}

								FileUtils.renameWithRetry(file, new File(dir, fieldName + strings[68] + ainc));
							}

							try
							{
								out = new FileOutputStream(file);
								item.writeTo(out);
								out.close();
								out = null;

								// The uploaded file is read as properties: a nonzero seat value at
								// strings[74] is compared with the difference of the active and
								// total account counts, and a smaller seat value deletes the file
								// and fails with both numbers.
								FileProperties fp = new FileProperties(file.getAbsolutePath());
								int seats = fp.getIntDefault(strings[74], 0);

								if (seats != 0)
								{
									int qty = accountService.countActive() - accountService.countAll();

									if (seats < qty)
									{
										file.delete();

										throw new FreedomException(strings[133], new Object[] { new Integer(qty), new Integer(seats) });
									}
								}

								// The project name strings[76] is required; it becomes the
								// strings[6] attribute of the interstitial page.
								String projectName = fp.getString(strings[76], false);

								if (projectName == null)
								{
									throw new FreedomException(strings[69]);
								}

								// success if we've gotten this far
								done = true;

								// forward to the interstitial page
								request.setAttribute(strings[6], projectName);
								request.setAttribute(strings[9], interstitialUser);
								request.setAttribute(strings[75], strings[90]);
								ActionServlet.this.getContext().getRequestDispatcher(interstitialPage).forward(request, response);
							}
							catch (Exception e)
							{
								// On any failure the stream is closed and the new file deleted
								// before rethrowing; the earlier copy keeps the name it was
								// renamed to.
								if (out != null)
								{
									out.close();
								}

								file.delete();

								throw e;
							}
						}
					}
				}
			}

			// done stays false when the body holds no file part with a file name.
			if (!done)
			{
				throw new FreedomException(strings[71]);
			}

			// Reached only after a file was accepted and the interstitial forward has run.
			ConnectionManager.deleteStateFile();
		}

		private void uploadLicense() throws Exception
		{
			// Follows uploadFile for a part named strings[77], with the seat limit from
			// LicenseChecker.getSynchAnchorCount and the forward naming the upgrade project
			// strings[73]; a file part with any other name is refused with strings[70].
			int maxSize = getMaxUploadSize();
			com.multipart.MultipartParser uploader = null;

			try
			{
				uploader = new com.multipart.MultipartParser(request, maxSize);
			}
			catch (IOException e)
			{
				// purposely consume any remaining junk

				byte data[] = new byte[4096];
				// The unread body is consumed in reads of up to 4096 bytes until its end or until
				// at least five times maxSize bytes were read; with maxSize 1048576, reading stops
				// once 5242880 or more bytes are counted.
				InputStream in = request.getInputStream();
				int total = 0;
				int len;

				while ((len = in.read(data)) != -1 && total < maxSize * 5)
				{
					total += len;
				}

				if (e instanceof com.multipart.SizeLimitExceededException)
				{
					com.multipart.SizeLimitExceededException sizee = (com.multipart.SizeLimitExceededException) e;
					int s = sizee.getActualSize();
					int m = sizee.getMaxSize();

					// Sizes are reported in whole kilobytes: 3145728 actual and 1048576 maximum
					// bytes give 3072 and 1024.
					throw new FreedomException(strings[79], new Object[] { new Integer(s / 1024), new Integer(m / 1024) });
				}

				throw new FreedomException(e);
			}

			boolean done = false;
			com.multipart.Part f = null;

			while ((f = uploader.readNextPart()) != null)
			{
				if (f.isFile())
				{
					com.multipart.FilePart item = (com.multipart.FilePart) f;
					String fieldName = item.getFileName();

					if (fieldName != null)
					{
						OutputStream out = null;

						if (fieldName.equals(strings[77]))
						{
							String root = com.welrelor.freedom.files.FreedomServlet.getHomeDir();
							File dir = new File(root).getParentFile();

							if (!dir.canWrite())
							{
								throw new FreedomException(strings[72] + dir.getAbsolutePath());
							}

							File file = new File(dir, fieldName);

							if (file.exists())
							{
								int ainc = 1;

								while (true)
								{
									File other = new File(dir, fieldName + strings[68] + ainc);

									if (!other.exists())
									{
										break;
									}

									ainc++;
								}

								FileUtils.renameWithRetry(file, new File(dir, fieldName + strings[68] + ainc));
							}

							try
							{
								out = new FileOutputStream(file);
								item.writeTo(out);
								out.close();
								out = null;

								FileProperties fp = new FileProperties(file.getAbsolutePath());
								int seats = fp.getIntDefault(strings[74], 0);

								if (seats != 0)
								{
									int qty = LicenseChecker.getSynchAnchorCount();

									if (seats < qty)
									{
										file.delete();

										throw new FreedomException(strings[78], new Object[] { new Integer(qty), new Integer(seats) });
									}
								}

								String projectName = fp.getString(strings[76], false);

								if (projectName == null)
								{
									throw new FreedomException(strings[69]);
								}

								// success if we've gotten this far
								done = true;

								// forward to the interstitial page
								request.setAttribute(strings[6], projectName);
								request.setAttribute(strings[9], interstitialUser);
								request.setAttribute(strings[75], strings[73]);
								ActionServlet.this.getContext().getRequestDispatcher(interstitialPage).forward(request, response);
							}
							catch (Exception e)
							{
								if (out != null)
								{
									out.close();
								}

								file.delete();

								throw e;
							}
						}
						else
						{
							throw new FreedomException(strings[70]);
						}
					}
				}
			}

			if (!done)
			{
				throw new FreedomException(strings[71]);
			}
		}

		private void uploadToFolder() throws Exception
		{
			// Open to system users only; stores one file per domain in the strings[128] folder of
			// the temp directory, under one of two allowed extensions.
			UserAccount user = currentUser();

			if (!user.isSystemUser())
			{
				throw new FreedomSecurityException(strings[2], strings[12] + currentUser().getDisplayName() + strings[132]);
			}

			final int maxSize = getMaxUploadSize();

			com.multipart.MultipartParser uploader = null;

			try
			{
				uploader = new com.multipart.MultipartParser(request, maxSize);
			}
			catch (IOException e)
			{
				// purposely consume any remaining junk

				byte data[] = new byte[4096];
				InputStream in = request.getInputStream();
				int total = 0;
				int len;

				// Drains the body the same way as uploadLicense before reporting the parse error.
				while ((len = in.read(data)) != -1 && total < maxSize * 5)
				{
					total += len;
				}

				if (e instanceof com.multipart.SizeLimitExceededException)
				{
					com.multipart.SizeLimitExceededException sizee = (com.multipart.SizeLimitExceededException) e;
					int s = sizee.getActualSize();
					int m = sizee.getMaxSize();

					throw new FreedomException(strings[79], new Object[] { new Integer(s / 1024), new Integer(m / 1024) });
				}

				throw new FreedomException(e);
			}

			boolean done = false;
			String fileUrl = null;
			com.multipart.Part f = null;

			// The loop stops after the first file part that was written.
			while ((f = uploader.readNextPart()) != null && !done)
			{
				if (f.isFile())
				{
					com.multipart.FilePart item = (com.multipart.FilePart) f;
					String fieldName = item.getFileName();

					if (fieldName != null)
					{
						OutputStream out = null;

						File rootDir = serverContext.getTempDirectory();

						if (!rootDir.canWrite())
						{
							throw new FreedomException(strings[72] + rootDir.getAbsolutePath());
						}

						File dir = new File(rootDir, strings[128]);

						// The result of mkdir is ignored, so an existing folder is fine.
						dir.mkdir();

						// The extension is lowercased before the check, so upper case names are
						// accepted, and it must be strings[131] or strings[129].
						String ext = CommonUtil.extractFileExtension(fieldName).toLowerCase();

						if (!ext.equals(strings[131]) && !ext.equals(strings[129]))
						{
							throw new FreedomException(strings[130]);
						}

						// The name is strings[127], the domain id in hex and the extension; domain
						// id 26 gives 1a. Deleting the name with the other extension keeps one
						// file per domain.
						String fileBase = strings[127] + Long.toHexString(currentUser().getDomainId()) + '.';
						String fileName = fileBase + ext;
						final String alternateName = ext.equals(strings[131]) ? fileBase + strings[129] : fileBase + strings[131];

						// drop a file stored under the other extension
						new File(dir, alternateName).delete();

						File file = new File(dir, fileName);

						// The catch deletes a partly written file; finally closes the stream if
						// writing stopped before the explicit close.
						try
						{
							out = new FileOutputStream(file);
							item.writeTo(out);
							out.close();
							out = null;
							done = true;
						}
						catch (Exception e)
						{
							file.delete();
							throw e;
						}
						finally
						{
							if (out != null)
							{
								out.close();
							}
						}
					}
				}
			}

			if (!done)
			{
				throw new FreedomException(strings[71]);
			}

			String msg = (fileUrl == null) ? strings[29] : fileUrl;

			addMessage(msg);

			// strings[25] selects the strings[0] page, otherwise showMain rebuilds the session.
			if (getStringWithFlag(strings[25], false) != null)
			{
				forward(strings[0]);
			}
			else
			{
				showMain();
			}
		}

		private void refreshNotifications() throws Exception
		{
			// Asks the backend for notifications since the time stored at strings[103], folds the
			// counts into the folder objects already in the session, and forwards to strings[242],
			// setting strings[244] when anything new arrived.
			UserKey ukey = currentKey();
			Long since = (Long) getSessionAttribute(strings[103]);
			NotificationInfo notifications[] = (NotificationInfo[]) serverContext.invoke(strings[245], strings[243], ukey, since);
			boolean hasNew = false;

			for (int i = 0; i < notifications.length; i++)
			{
				if (notifications[i] instanceof NotificationMBInfoArray)
				{
					NotificationMBInfoArray arr = (NotificationMBInfoArray) notifications[i];
					NotificationMBInfo infos[] = arr.getInfos();

					// The loop condition tests hasNew, so updating stops at the first board with
					// unread topics, and once hasNew is true, later boards in this and any
					// following array are not updated.
					for (int ii = 0; ii < infos.length && !hasNew; ii++)
					{
						NotificationMBInfo info = infos[ii];
						MessageBoardDatum board = (MessageBoardDatum) getFolder(info.getDatumId(), 2);

						if (info.getNumUnread() != 0)
						{
							board.setNumTopics(info.getTotal());
							board.setNumUnreadTopics(info.getNumUnread());
							hasNew = true;
						}
					}
				}
				else if (notifications[i] instanceof NotificationMailInfo)
				{
					NotificationMailInfo nmi = (NotificationMailInfo) notifications[i];

					for (NotificationMailInfo.Entry ne : (Collection<NotificationMailInfo.Entry>) nmi.getEntries())
					{
						// Mail folders are looked up by id with type 0 and missing ones skipped;
						// unlike boards, each entry is applied.
						MailFolderDatum folder = (MailFolderDatum) getFolder(ne.idFolder, 0);

						if (folder != null)
						{
							folder.setNewMails(ne.numUnreadMails);
						}

					}

					if (nmi.getHasNew())
					{
						hasNew = true;
					}
				}
				else if (notifications[i] instanceof NotificationInfoTime)
				{
					// A time entry becomes the since value of the next refresh.
					NotificationInfoTime info = (NotificationInfoTime) notifications[i];
					long t = info.getTime();

					setSessionAttribute(strings[103], new Long(t));
				}
			}

			clearCaches();
			
			if (hasNew)
			{
				request.setAttribute(strings[244], Boolean.TRUE);
			}

			forward(strings[242]);
		}

		private void validateTicket() throws Exception
		{
			String ticket = getString(strings[9]);
			String projectname = getString(strings[75]);
			boolean valid = false;

			// seven characters, the last one a check digit of the first six
			if (ticket != null && ticket.length() == 7)
			{
				// The character codes of the first six characters are summed and the sum given to
				// Checksum.computeCheckDigit, whose result must equal the seventh character;
				// ABCDEF sums to 65+66+67+68+69+70 = 405.
				int sum = 0;

				for (int i = 0; i < 6; i++)
				{
					sum += ticket.charAt(i);
				}

				if (Checksum.computeCheckDigit(sum) == ticket.charAt(6))
				{
					String key = null;

					// The project name picks the key the ticket is stored under: strings[90], set
					// by the setup interstitial, selects strings[89], and strings[73], set by the
					// upgrade interstitial, selects strings[93]; any other name leaves the ticket
					// invalid.
					if (projectname.equals(strings[90]))
					{
						key = strings[89];
					}
					else if (projectname.equals(strings[73]))
					{
						key = strings[93];
					}

					if (key != null)
					{
						serverContext.invoke(strings[91], strings[94], key, ticket);
						valid = true;
					}
				}
			}

			// Any failed check ends in a plain Exception; success forwards to strings[92] through
			// the servlet context.
			if (!valid)
			{
				throw new Exception(strings[88]);
			}

			ActionServlet.this.getContext().getRequestDispatcher(strings[92]).forward(request, response);
		}

		private void showUnreadCount() throws Exception
		{
			UserKey ukey = currentKey();

			// System users get the count from strings[203], others from strings[207]; the count is
			// placed inside the forward path, so 5 gives strings[208] + 5 + strings[205] for a
			// system user.
			if (currentUser().isSystemUser())
			{
				int total = ((Integer) serverContext.invoke(strings[206], strings[203], ukey)).intValue();
				forward(strings[208] + total + strings[205]);
			}
			else
			{
				int total = ((Integer) serverContext.invoke(strings[206], strings[207], ukey)).intValue();
				forward(strings[204] + total + strings[205]);
			}
		}

		private void showHostSettings() throws Exception
		{
			// Builds the ListingParams for page strings[80] from server settings; the name falls
			// back to the request's server name when setting strings[82] is null, and the
			// description call receives the encrypted password authenticate stored at strings[86].
			ListingParams params = new ListingParams();

			params.owner = currentUser().getDomain().getName();
			params.pageCount = (Integer) serverContext.invoke(strings[22], strings[87]);
			params.pageStart = (Integer) serverContext.invoke(strings[22], strings[85]);
			params.path = strings[84];
			params.name = (String) serverContext.invoke(strings[22], strings[82]);

			if (params.name == null)
			{
				params.name = request.getServerName();
			}

			params.label = currentUser().getLoginName();
			params.description = (String) serverContext.invoke(strings[22], strings[81], currentKey(), params.owner, params.name, (String) getSessionAttribute(strings[86]));

			request.setAttribute(strings[83], params);

			forward(strings[80]);
		}

		private void saveSetting() throws Exception
		{
			// saveSetting and saveSetting2 differ only in the backend method and the message; both
			// read the value at strings[21] and return to strings[19].
			String value = getString(strings[21]);

			serverContext.invoke(strings[22], strings[20], currentKey(), value);

			addMessage(strings[18]);
			forward(strings[19]);
		}

		private void saveSetting2() throws Exception
		{
			String value = getString(strings[21]);

			serverContext.invoke(strings[22], strings[268], currentKey(), value);

			addMessage(strings[267]);
			forward(strings[19]);
		}

		private void showVirusScan() throws Exception
		{
			VirusScanPreferences vsp = VirusScanner.getInstance().getScanPreferences(currentKey());

			request.setAttribute(strings[247], vsp);
			forward(strings[246]);
		}

		private void saveVirusScan() throws Exception
		{
			// The command is read only when strings[265] is present, and each strings[259] in it
			// is replaced by strings[262]; without that parameter the preferences get a null
			// command. The three integers come from getInt and quoting is on when strings[260] is
			// present.
			String command = hasParam(strings[265]) ? getString(strings[266]) : null;

			if (command != null)
			{
				command = TextUtils.replace(command, strings[259], strings[262]);
			}

			int responseType = getInt(strings[264]);
			int successCode = getInt(strings[261]);
			int delay = getInt(strings[263]);
			boolean useQuotes = hasParam(strings[260]);

			VirusScanPreferences vsp = new VirusScanPreferences();

			vsp.setCommand(command);
			vsp.setResponseType(responseType);
			vsp.setSuccessCode(successCode);
			vsp.setDelay(delay);
			vsp.setUseQuotes(useQuotes);

			VirusScanner.getInstance().setScanPreferences(currentKey(), vsp);

			addMessage(strings[29]);
			forward(strings[19]);
		}

		private void runBackup() throws Exception
		{
			// Each option is on when its parameter is present at all; basePath is required,
			// tmpPath is optional but must not be the same string as basePath, and notifyOnSuccess
			// is set to true regardless of the request.
			BackupOptions opts = new BackupOptions();

			opts.backupEmbeddedDb = hasParam(strings[200]);
			opts.backupMailqueues = hasParam(strings[189]);
			opts.backupConfigurationFiles = hasParam(strings[191]);
			opts.backupUserFolders = hasParam(strings[195]);
			opts.backupUserMail = hasParam(strings[194]);
			opts.backupCalendars = hasParam(strings[197]);
			opts.backupContacts = hasParam(strings[202]);
			opts.basePath = getString(strings[201]);
			opts.tmpPath = getStringWithFlag(strings[196], false);

			if (opts.tmpPath != null && opts.tmpPath.equals(opts.basePath))
			{
				throw new FreedomException(strings[198]);
			}

			opts.keepOld = getInt(strings[192]);
			opts.notifyOnSuccess = true;

			serverContext.invoke(strings[193], strings[199], currentKey(), opts);
			addMessage(strings[190]);
			forward(strings[19]);
		}

		private void showClusterNodes() throws Exception
		{
			// Only system admins, and only on a clustered server; the node list goes to page
			// strings[186] as attribute strings[185].
			UserAccount user = currentUser();

			if (!user.isSystemAdmin())
			{
				throw new FreedomSecurityException(strings[2], strings[12] + user.getDisplayName() + strings[188]);
			}

			if (!serverContext.isClustered())
			{
				throw new FreedomException(strings[187]);
			}

			ClusterNodeInfo nodes[] = serverContext.getClusterNodes();

			request.setAttribute(strings[185], nodes);
			forward(strings[186]);
		}

		protected void killSessions() throws Exception
		{
			// Ends the registered sessions whose HttpSessionInfo id is among the indexed ids of
			// the request; sessions without that info are skipped, and only system users may call
			// it.
			String usids[] = getIndexedStrings(true);
			UserAccount user = currentUser();

			if (!user.isSystemUser())
			{
				throw new FreedomSecurityException(strings[2], strings[12] + user.getDisplayName() + strings[126]);
			}

			boolean isAdmin = user.isSystemAdmin();
			long doid = user.getDomainId();
			ArrayList delete = new ArrayList();
			Iterator iter = WebSessionRegistry.getInstance().sessionIterator();

			while (iter.hasNext())
			{
				HttpSession session = (HttpSession) iter.next();
				HttpSessionInfo info = (HttpSessionInfo) session.getAttribute(strings[125]);

				if (info != null)
				{
					String usid = info.getId();

					for (int i = 0; i < usids.length; i++)
					{
						if (usid.equals(usids[i]))
						{
							// only system admins may end sessions of other domains
							if (isAdmin || doid == info.domainid)
							{
								delete.add(session);
							}
							else
							{
								// For a user who is not a system admin, one id of another domain
								// aborts the whole request before any session is ended, because
								// invalidation waits for the second loop.
								throw new FreedomSecurityException(strings[2], strings[12] + user.getDisplayName() + strings[126]);
							}
						}
					}
				}
			}

			for (Iterator iter2 = delete.iterator(); iter2.hasNext();)
			{
				HttpSession rs = (HttpSession) iter2.next();

				rs.invalidate();
			}

			// The page strings[123] receives the number of ended sessions; an id that matches no
			// session adds nothing.
			request.setAttribute(strings[124], new Integer(delete.size()));

			forward(strings[123]);
		}

		protected void sendChallenge() throws Exception
		{
			// The action doLogin requests from a user's node. It needs directory mail enabled and
			// a remote address accepted by checkPassword, stores the code at strings[4] in
			// requestThrottle, where authenticate and doLogin look for it, and writes strings[1]
			// as the body.
			if (!DirectoryConfig.getInstance().isMailEnabled())
			{
				throw new FreedomSecurityException(strings[2], strings[3]);
			}

			if (!DirectoryConfig.getInstance().checkPassword(request.getRemoteAddr()))
			{
				throw new FreedomSecurityException(strings[2], strings[5] + request.getRemoteAddr());
			}

			String challenge = getString(strings[4]);

			requestThrottle.put(challenge, challenge, 1L, 600000L); // 10 minutes
			response.getWriter().write(strings[1]);
		}

		/**
		 * Compares the action with one strings entry per method, in order, and runs the first
		 * match; an action matching none raises CodedException with code 1 and the action.
		 */
		@Override
		protected void dispatch(String action) throws Exception
		{
			if (action.equals(strings[228]))
			{
				uploadToFolder();
			}
			else if (action.equals(strings[49]))
			{
				doLogin();
			}
			else if (action.equals(strings[64]))
			{
				sendChallenge();
			}
			else if (action.equals(strings[230]))
			{
				resetPassword();
			}
			else if (action.equals(strings[225]))
			{
				logout();
			}
			else if (action.equals(strings[237]))
			{
				showMain();
			}
			else if (action.equals(strings[236]))
			{
				reload();
			}
			else if (action.equals(strings[240]))
			{
				showPage();
			}
			else if (action.equals(strings[224]))
			{
				processParameters();
			}
			else if (action.equals(strings[51]))
			{
				handleRedirect();
			}
			else if (action.equals(strings[218]))
			{
				processListParameters();
			}
			else if (action.equals(strings[234]))
			{
				runBackup();
			}
			else if (action.equals(strings[232]))
			{
				changePassword();
			}
			else if (action.equals(strings[219]))
			{
				refreshNotifications();
			}
			else if (action.equals(strings[233]))
			{
				showUnreadCount();
			}
			else if (action.equals(strings[220]))
			{
				showHostSettings();
			}
			else if (action.equals(strings[221]))
			{
				saveSetting();
			}
			else if (action.equals(strings[238]))
			{
				saveSetting2();
			}
			else if (action.equals(strings[241]))
			{
				saveVirusScan();
			}
			else if (action.equals(strings[226]))
			{
				showVirusScan();
			}
			else if (action.equals(strings[223]))
			{
				showLicense();
			}
			else if (action.equals(strings[222]))
			{
				showAbout();
			}
			else if (action.equals(strings[229]))
			{
				uploadFile();
			}
			else if (action.equals(strings[231]))
			{
				showVersion();
			}
			else if (action.equals(strings[239]))
			{
				uploadLicense();
			}
			else if (action.equals(strings[6]))
			{
				validateTicket();
			}
			else if (action.equals(strings[8]))
			{
				exportDatabase();
			}
			else if (action.equals(strings[13]))
			{
				addLicense();
			}
			else if (action.equals(strings[227]))
			{
				showClusterNodes();
			}
			else if (action.equals(strings[235]))
			{
				killSessions();
			}
			else
			{
				throw new CodedException(1, action);
			}
		}

		// a one-character string gets its character xored with 0x3e
		private static char[] toXorChars(String s)
		{
			char[] chars = s.toCharArray();

			if (chars.length < 2)
			{
				chars[0] ^= 0x3e;
			}

			return chars;
		}

		// xors each character with a key that repeats every five positions
		private static String decrypt(char[] chars)
		{
			for (int i = 0, length = chars.length; length > i; i++)
			{
				int mask;

				// Positions 3 and 4 share the mask 0x3e, the value toXorChars also uses; for a
				// single character the two steps together xor it with 0x3e ^ 0x1b = 0x25.
				switch (i % 5)
				{
				case 0:
					mask = 0x1b;
					break;
				case 1:
					mask = 0x48;
					break;
				case 2:
					mask = 0x77;
					break;
				case 3:
					mask = 0x3e;
					break;
				default:
					mask = 0x3e;
					break;
				}

				chars[i] ^= mask;
			}

			// Interned, so equal results share one String instance.
			return new String(chars).intern();
		}
	}

	/**
	 * Used for the servlet's own static strings; a string shorter than two characters gets its
	 * first character xored with 0x5a, so together with decrypt's position 0 mask 0x3b the net
	 * change is 0x5a ^ 0x3b = 0x61. Longer strings pass through unchanged.
	 */
	private static char[] toXorChars(String s)
	{
		char[] chars = s.toCharArray();

		if (chars.length < 2)
		{
			chars[0] ^= 0x5a;
		}

		return chars;
	}

	/**
	 * Xors each character of the array in place with a mask chosen by its position modulo 5, in
	 * the order 0x3b, 0x7e, 0x58, 0x74, 0x5a, so positions 0 and 5 share a mask; 0x41 at position
	 * 0 becomes 0x7a. Applying the same masks again restores the input, and the result is
	 * interned.
	 */
	private static String decrypt(char[] chars)
	{
		for (int i = 0, length = chars.length; length > i; i++)
		{
			int mask;

			switch (i % 5)
			{
			case 0:
				mask = 0x3b;
				break;
			case 1:
				mask = 0x7e;
				break;
			case 2:
				mask = 0x58;
				break;
			case 3:
				mask = 0x74;
				break;
			default:
				mask = 0x5a;
				break;
			}

			chars[i] ^= mask;
		}

		return new String(chars).intern();
	}
}
