/*
 * Shared base for the web servlets. The first init loads the web configuration once into static
 * fields that every instance then reads: layouts, the default layout, custom settings and the
 * upload size limit. For each request, setCacheHeaders picks a layout, sets no-cache headers
 * unless the layout is pocket or wap, and hands the request to the handler the subclass returns
 * from getHandler. User preferences are read through a per-session Hashtable stored under
 * Base_PrefsCache, which is filled lazily from the UserPref service. The language code and locale
 * are cached in session attributes in the same way. init fails with a ServletException while
 * ServiceRegistry has no logger, so the registry must be set up before any subclass is
 * initialised.
 */
package com.welrelor.freedom.web;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.welrelor.freedom.account.MailSender;
import com.welrelor.freedom.account.Pop3Account;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.bootstrap.Messages;
import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.freedom.bootstrap.TreeManager;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.freedom.support.ConfigLoader;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.TextUtil;

public abstract class BaseServlet implements ObjectGroupConstants, Cloneable {
    /**
     * Holds the request parameter names treated as sensitive, currently only "password", and is
     * exposed through getSensitiveParams.
     */
    private static String[] sensitiveParams;
    private final static String emptyString = "";
    public final static String baseUrlParam = "BaseURL";
    /** The local domain, which 003's CalendarService sets from ShareService's at start. */
    public static String localDomain;
    /**
     * Filled once in init from the Custom section of the web configuration; getCustomSetting's
     * error message reports a missing key as Custom.<name>.
     */
    private static HashMap customSettings;
    /**
     * Maps each of the four block and sort parameter names to itself, so one lookup answers both
     * whether a name is allowed and what its exact spelling is.
     */
    private static HashMap allowedParams;
    private Random random = new Random();
    protected final static ItemComparator helper = new ItemComparator();
    public final static String loginCloseJsp = "/LoginClose.jsp";
    public final static String exitJsp = "/Exit.jsp";
    private final static String errorJsp = "/Error.jsp";
    private final static String sessionErrorJsp = "/SessionError.jsp";
    private ServletContext servletContext;
    protected static String defaultLayout;
    /**
     * Maps a layout id to its layout name; init fills it from the Layout.<x>.Id and
     * Layout.<x>.Name pairs.
     */
    private static HashMap layouts = new HashMap();
    /**
     * Static, so the configuration is loaded once for all subclasses sharing this class; it is set
     * only after loading succeeds, so a failed init is retried by the next servlet's init.
     */
    private static boolean initialized;
    static ConfigProperties webConfig;
    protected static LeveledLogger logger;
    protected static ServerContext serviceLocator;
    /**
     * Holds a byte count after init, not the megabyte figure read from the configuration.
     */
    public static int maxFileUploadSize;


    public final static String httpsScheme = "https";
    public final static String customPageTitleKey =
        "domain.custom_pagetitle";
    public final static String i18nBundleCodeKey =
        "web_i18nbundlecode";
    public final static String useXmppAppletKey =
        "web_usexmppapplet";
    public final static String alertNewMailXmppKey =
        "alertnewmail_xmpp";
    public final static String mailDefaultEncodingKey =
        "mail_defaultencoding";
    public final static String mailCatchallKey = "mail_catchall";
    public final static String mailSignatureKey = "mail_signature";
    public final static String webWeekStartKey = "web_weekstart";
    public final static String webDefaultHideCompletedTasksKey =
        "web_defaulthidecompletedtasks";
    public final static String webDefaultNrowsKey = "web_defaultnrows";
    public final static String webLayoutKey = "web_layout";
    public final static String webTimePatternKey = "web_timepattern";
    public final static String webLongDatePatternKey =
        "web_longdatepattern";
    public final static String webDatePatternKey = "web_datepattern";
    public final static String webTimeZoneKey = "web_timezone";
    public final static String descValue = "desc";
    public final static String ascValue = "asc";
    public final static String customPageParam = "CustomPage";
    public final static String bodyStartParam = "BodyStart";
    public final static String sortDirParam = "SortDir";
    public final static String sortFieldParam = "SortField";
    public final static String encodingParam = "Encoding";
    public final static String nameFolderDestParam = "NameFolderDest";
    public final static String idFolderDestParam = "IDFolderDest";
    public final static String idItemParam = "IDItem";
    public final static String idFolderParam = "IDFolder";
    public final static String attachmentsKeyParam = "AttachmentsKey";
    public final static String newFolderAction = "NewFolder";
    public final static String editFolderAction = "EditFolder";
    public final static String fileSrcCidParam = "FileSrcCid";
    public final static String getInlineAttAction = "GetInlineAtt";
    public final static String saveInAttachmentAction =
        "SaveInAttachment";
    public final static String searchAction = "Search";
    public final static String copyGroupAction = "CopyGroup";
    public final static String moveGroupAction = "MoveGroup";
    public final static String deleteGroupAction = "DeleteGroup";
    public final static String moveItemAction = "MoveItem";
    public final static String copyItemAction = "CopyItem";
    public final static String deleteItemAction = "DeleteItem";
    public final static String updateItemAction = "UpdateItem";
    public final static String editItemAction = "EditItem";
    public final static String newItemAction = "NewItem";
    public final static String viewItemAction = "ViewItem";
    public final static String viewBaseAction = "ViewBase";
    public final static String viewFolderAction = "ViewFolder";
    public final static String blockSizeParam = "BlockSize";
    public final static String blockStartParam = "BlockStart";
    public final static String actionParam = "Action";
    public final static String attachmentsParam = "Attachments";
    public final static String isTreeChangedParam = "istreechanged";
    public final static String folderParam = "folder";
    public final static String baseParam = "base";
    public final static String rndParam = "Rnd";
    public final static String ignoreSessionAttr = "Base_IgnoreSession";
    public final static String repeatIdFolderAttr = "Base_RepeatIdFolder";
    public final static String repeatActionAttr = "Base_RepeatAction";
    public final static String folderChangedAttr = "Base_FolderChanged";
    public final static String actualBlockStartAttr = "Base_ActualBlockStart";
    public final static String defaultWebPropertyPrefixAttr =
        "Base_DefaultWebPropertyPrefix";
    public final static String defaultSortDirAttr = "Base_DefautSortDir";
    public final static String defaultSortFieldAttr =
        "Base_DefautSortField";
    public final static String lastFolderIdAttr =
        "Base_IDLastFolder2";
    public final static String themePrefixAttr = "Base_ThemePrefix";
    public final static String prefsCacheAttr = "Base_PrefsCache";
    public final static String dateFormatsAttr = "Base_DateFormats";
    public final static String timeZoneAttr = "Base_TimeZone";
    public final static String errorMessageAttr = "Base_ErrorMessage";
    public final static String infoMessageAttr = "Base_InfoMessage";
    public final static String idProducerAttr = "Base_IDProducer";
    public final static String objectsAttr = "Base_Objects";
    public final static String folderAttr = "Base_Folder";
    public final static String itemAttr = "Base_Item";
    public final static String homeListAttr = "Base_HomeList";
    public final static String filesAttr = "Base_Files";
    public final static String contactsAttr = "Base_Contacts";
    public final static String calendarListAttr = "Base_CalendarList";
    public final static String mbListAttr = "Base_MbList";
    public final static String mailListAttr = "Base_MailList";
    public final static String blockNavCacheAttr = "Base_BlockNav_Cache";
    public final static String blockNavAttr = "Base_BlockNav";
    public final static String fullNameAttr = "Base_FullName";
    public final static String isManagerAttr = "Base_IsManager";
    public final static String isSuperAdminAttr = "Base_IsSuperAdmin";
    public final static String isAdminAttr = "Base_IsAdmin";
    public final static String emailAttr = "Base_Email";
    public final static String userClassAttr = "Base_UserClass";
    public final static String domainIdAttr = "Base_DomainId";
    public final static String domainNameAttr = "Base_DomainName";
    public final static String userNameAttr = "Base_UserName";
    public final static String userKeyAttr = "Base_UserKey";
    public static String themeName;

    static {
        allowedParams = new HashMap();
        allowedParams.put("BlockSize", "BlockSize");
        allowedParams.put("BlockStart", "BlockStart");
        allowedParams.put("SortDir", "SortDir");
        allowedParams.put("SortField", "SortField");
        customSettings = new HashMap();
        sensitiveParams = new String[] {
                             "password"
        };
    }


    static HashMap getAllowedParams() {
        return allowedParams;
    }

    static String[] getSensitiveParams() {
        return sensitiveParams;
    }

    protected abstract BasePage getHandler();

    /**
     * Turns the Manage_GroupName request attribute into a folder type string using the index that
     * ObjectGroupNames returns; indexes 0 to 4 are mapped and any other index yields null.
     */
    public static String getGroupType(HttpServletRequest req) throws
        Exception {
        String groupName =
            (String) req.getAttribute("Manage_GroupName");
        switch (ObjectGroupNames.indexOfGroupName(groupName)) {
        case 0:
            return "mailfolder";
        case 1:
            return "calendar";
        case 2:
            return "messageboard";
        case 3:
            return "contactsfolder";
        case 4:
            return "filefolder";
        default:
            return null;
        }
    }

    /**
     * Resolves the language code in this order: session attribute, then the web_i18nbundlecode
     * preference, then Messages' default language; the result is cached in the session so later
     * calls skip the lookups.
     */
    public static String getBundleCode(HttpSession session) {
        String bundleCode = null;
        bundleCode = (String) session.getAttribute(
            "I18nTag_ResourceBundleCode");
        if (bundleCode == null) {

            try {
                // A failing preference lookup is only logged and is treated like a missing
                // preference.
                bundleCode = getWebPreference(session, "web_i18nbundlecode");
            } catch (Exception e) {
                serviceLocator.logError(e);
            }
            if (bundleCode == null) {
                // no preference stored yet: use the default and remember it
                bundleCode = Messages.getDefaultLanguage();
                UserEntry userKey = (UserEntry) session.getAttribute(
                    "Base_UserKey");
                // Only a logged-in session, one with Base_UserKey set, gets the default stored as
                // its preference; if saving fails the error is only logged and the default is
                // still used.
                if (userKey != null) {
                    try {
                        String serviceName = "UserPref";
                        serviceLocator.invokeService(
                                serviceName,
                                "setUserPreference",
                                userKey, "web", "i18nbundlecode", bundleCode);
                    } catch (Exception e) {
                        LeveledLogger.getInstance().log(0, e);
                    }
                }
            }
            session.setAttribute("I18nTag_ResourceBundleCode", bundleCode);
        }
        return bundleCode;
    }

    /**
     * Parses the bundle code into a Locale once per session and caches it under I18nTag_Locale.
     */
    public static Locale getLocale(HttpSession session) {
        Locale locale = (Locale) session.getAttribute(
            "I18nTag_Locale");
        if (locale == null) {
            locale = Messages.parseLocale(getBundleCode(session));
            session.setAttribute("I18nTag_Locale", locale);
        }
        return locale;
    }

    private String getClientType(HttpServletRequest req) {
        String ua = req.getHeader("User-Agent");
        String acc = req.getHeader("Accept");
        String op = req.getHeader("UA-OS");
        boolean web = (acc != null && acc.indexOf("*/*") != -1) ||
                      (ua != null && ua.indexOf("Mozilla") != -1);
        boolean pocket = false;
        boolean wap = false;
        if (web) {
            pocket = (ua != null && ua.indexOf("Windows CE") != -1) ||
                     (op != null && op.indexOf("POCKET PC") != -1);
        } else {
            wap = acc != null && acc.indexOf(".wml") != -1;
        }
        String layout;
        if (pocket) {
            layout = "pocket";
        } else if (wap) {
            layout = "wap";
        } else {
            layout = defaultLayout;
        }
        return layout;
    }

    /**
     * Chooses the layout in this order: the web_layout request parameter, then the stored
     * preference, then header sniffing.
     */
    public String getLayout(HttpServletRequest req) {
        String layout = req.getParameter(webLayoutKey);
        if (layout == null) {
            // With no session, getSession(false) returns null and the preference lookup throws on
            // it; catching every Throwable lets such requests fall back to header sniffing.
            try {
                layout = getWebPreference(req.getSession(false),
                                          webLayoutKey);
            } catch (Throwable t) {
                layout = null;
            }
        }
        if (layout == null) {
            layout = getClientType(req);
        }
        return layout;
    }

    /**
     * Splits with TextUtil.split and parses each part as a long; for example "3,17,42" with ','
     * gives {3, 17, 42}. A non-numeric part makes Long.parseLong throw NumberFormatException.
     */
    public final static long[] parseLongArray(String string,
                                              char delim) {
        Vector parts = TextUtil.split(string, delim);
        long[] r = new long[parts.size()];
        for (int i = 0; i < r.length; i++) {
            String datum = (String) parts.get(i);
            r[i] = Long.parseLong(datum);
        }
        return r;
    }


    /**
     * Reverses parseLongArray, putting the delimiter only between elements: {3, 17, 42} gives
     * "3,17,42" and an empty array gives "".
     */
    public final static String joinLongArray(long[] longArray,
                                             char delim) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < longArray.length; i++) {
            if (i > 0) {
                s.append(delim);
            }
            s.append(Long.toString(longArray[i]));
        }
        return s.toString();
    }

    public ServletContext getServletContext() {
        return servletContext;
    }

    public static HashMap getLayouts() {
        return layouts;
    }

    /**
     * Missing settings throw here, because this overload always asks for the error.
     */
    public static String getCustomSetting(String setting) throws
        Exception {
        return getCustomSetting(setting, true);
    }

    /**
     * When reportClearErrorToUser is false, a missing setting returns null instead of throwing.
     */
    public static String getCustomSetting(String setting,
                                          boolean reportClearErrorToUser) throws
        Exception {
        String r = (String) customSettings.get(setting);
        if (r == null && reportClearErrorToUser) {
            throw new Exception(
                "Custom setting not found in Web.cfg: Custom." + setting);
        }
        return r;
    }

    /**
     * Public entry that passes a configuration key and a service method name through to UserPref's
     * getUserPreferenceOrConfiguration, which the plain preference lookups leave null.
     */
    public static String getPreferenceOrConfig(HttpSession session,
                                               String preference,
                                               String config,
                                               String serviceMethodName) throws
        Exception {
        return lookupPreference(session, preference,
                                config, serviceMethodName);
    }

    /**
     * The preference name must be category_name and is split at its first underscore, so
     * "web_timezone" queries category "web", preference "timezone". A name with no underscore, or
     * one ending in an underscore, throws ContactException. The cache key is the full name only,
     * so for a given name the first call's result is reused whatever config arguments later calls
     * pass.
     */
    private static String lookupPreference(HttpSession session,
                                           String preference,
                                           String config,
                                           String serviceMethodName) throws
        Exception {
        int underBar = preference.indexOf('_');
        if (underBar == -1 || underBar == preference.length() - 1) {
            throw new ContactException("Invalid preference name: "
                                                        + preference);
        }
        Hashtable table = (Hashtable) session.getAttribute(
            "Base_PrefsCache");
        if (table == null) {
            table = new Hashtable();
            session.setAttribute("Base_PrefsCache", table);
        }
        Object value = table.get(preference);
        // Without Base_UserKey the service is not called, and the miss is cached for the rest of
        // this session, even if the user later logs in on the same session.
        if (value == null) {
            UserEntry userKey = (UserEntry) session.getAttribute(
                "Base_UserKey");
            if (userKey != null) {
                String serviceName = "UserPref";
                String category = preference.substring(0, underBar);
                String pref = preference.substring(underBar + 1);
                value = serviceLocator.invokeService(
                    serviceName,
                    "getUserPreferenceOrConfiguration", userKey, category, pref, config, serviceMethodName);
            }
            // cache misses too, marked by the empty string
            if (value == null) {
                // Hashtable cannot hold null, which is why misses need a marker value.
                value = emptyString;
            }
            table.put(preference, value);
        }
        // The comparison is by reference against the marker constant, not by string equality.
        if (value == emptyString) {
            return null;
        }
        return (String) value;
    }

    private static String getPreference(HttpSession session,
                                        String preference) throws
        Exception {
        return lookupPreference(session, preference, null, null);
    }

    /**
     * For web_ properties, a session that has Base_DefaultWebPropertyPrefix is first asked for the
     * prefixed name. With prefix "wap", web_layout becomes "wapweb_layout", which lookupPreference
     * splits into category "wapweb" and preference "layout". When that lookup yields null, the
     * plain name is looked up instead.
     */
    public static String getWebPreference(HttpSession session,
                                          String webProperty) throws
        Exception {
        String webPropertyPrefix = null;
        if (webProperty.startsWith("web_")) {
            String prefix = (String) session.getAttribute(
                defaultWebPropertyPrefixAttr);
            if (prefix != null) {
                webPropertyPrefix = prefix + webProperty;
            }
        }
        String prefValue = null;
        if (webPropertyPrefix != null) {
            prefValue = getPreference(session, webPropertyPrefix);
            if (prefValue != null) {
                return prefValue;
            }
        }
        return getPreference(session, webProperty);
    }

    void setCacheHeaders(HttpServletRequest req,
                         HttpServletResponse res) throws
        ServletException, IOException {
        // Pocket and wap layouts get no cache headers at all.
        String mode = getLayout(req);
        if (!mode.equals("pocket") && !mode.equals("wap")) {
            res.setHeader("Expires", "0");
            boolean delegated = false;
            if (req.getParameter("DownloadType") != null) {
                String ua = req.getHeader("USER-AGENT");
                if (ua != null && ua.indexOf("MSIE") != -1) {
                    res.setHeader(
                        "Cache-Control",
                        "no-store, private, must-revalidate, proxy-revalidate");
                    delegated = true;
                }
            }
            if (!delegated) {
                res.setHeader("Cache-Control",
                              "no-cache, no-store, private, must-revalidate, proxy-revalidate");
                res.setHeader("Pragma", "no-cache");
            }
        }
        // Header setting must come before dispatch, because headers cannot be changed once the
        // handler has committed the response.
        BasePage.dispatch(getHandler(), req, res);
        Object context = null;
        Object dispatcher = null;
    }

    public void init(ServletConfig config) throws
        ServletException {
        // Set on every instance, outside the once-only block, because each servlet needs its own
        // context.
        servletContext = config.getServletContext();
        if (!initialized) {

            try {
                logger = ServiceRegistry.getLogger();
                if (logger == null) {
                    throw new Exception(
                        "MainServlet must be initialized first");
                }
                serviceLocator = ServiceRegistry.getContext();
                // A CfgRes or CfgFile init parameter selects a separate configuration file;
                // otherwise the Web subset of the server properties is used.
                if (config.getInitParameter("CfgRes") != null ||
                    config.getInitParameter("CfgFile") != null) {
                    webConfig = ConfigLoader.load(config);
                } else {
                    webConfig = serviceLocator.getProperties().subset("Web");
                }
                webConfig.setRequireValues(true);
                Enumeration keys =
                    webConfig.keysWithPrefix("Layout.");
                while (keys.hasMoreElements()) {
                    String layoutProperty = (String) keys.nextElement();
                    // An entry such as Layout.x.Id reaches this loop as "x.Id"; it supplies the
                    // layout id, and the name comes from Layout.x.Name.
                    if (layoutProperty.endsWith("Id")) {
                        int dotIndex = layoutProperty.indexOf('.');
                        if (dotIndex == -1) {
                            throw new Exception(
                                "Invalid entry in configuration file: " +
                                "Layout." + layoutProperty);
                        }
                        String layoutId = webConfig.getProperty(
                            "Layout." + layoutProperty);
                        String layoutNameKey = "Layout." +
                                               layoutProperty.substring(0,
                            dotIndex) + ".Name";
                        String layoutRawName =
                            webConfig.getProperty(layoutNameKey);
                        layouts.put(layoutId, layoutRawName);
                    }
                    // Layout.Default is reread on every pass of the loop, so it is set only when
                    // at least one Layout. key exists.
                    defaultLayout =
                        webConfig.getProperty("Layout.Default");
                }
                ConfigProperties customSettingsProps =
                    webConfig.subset("Custom");
                Enumeration keyEnumeration =
                    customSettingsProps.keys();
                while (keyEnumeration.hasMoreElements()) {
                    String key = (String) keyEnumeration.nextElement();
                    String value = customSettingsProps.getProperty(key);
                    customSettings.put(key, value);
                }
                // configured in megabytes, 50 when unset
                maxFileUploadSize = serviceLocator.getProperties().
                                    getInt("Security.MaxFileUploadSize", false);
                if (maxFileUploadSize == 0) {
                    maxFileUploadSize = 50;
                }
                // Converts megabytes to bytes: the default of 50 becomes 52,428,800.
                maxFileUploadSize = maxFileUploadSize * 1024 * 1024;
                MailSender.appendFooter = ((TreeManager) serviceLocator.getFolderProvider()).getMaxDepth() ==
                                       0 &&
                                       Pop3Account.getDefaultInterval() ==
                                       110;
                initialized = true;
            } catch (Exception e) {
                if (logger == null) {
                    e.printStackTrace();
                } else {
                    logger.log(0, e);
                }
                throw new ServletException(e.getMessage());
            }
        }
    }
}
