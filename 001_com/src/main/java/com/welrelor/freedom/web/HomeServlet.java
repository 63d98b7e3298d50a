/*
 * Supplies BaseServlet with a new HomeHandler from each getHandler call and with the value of
 * ServiceRegistry.clampChunk(13) as its required role, and holds the string names of the Home_
 * keys, request parameters and actions. All the state here (the enabled flag, the login-token
 * cache, the page names and the DomainDao) is static, so every instance shares it. homePage holds
 * "home.do" until init replaces it with the configured servlet name.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.accounts.DomainDao;
import com.welrelor.freedom.accounts.EmbeddedDatabase;
import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.util.ExpiringCache;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public class HomeServlet extends BaseServlet
{
    /**
     * Public, static and not final, so any code can change it and every instance sees the new
     * value.
     */
    public static boolean enabled = true;

    /**
     * Package-private and static, so a single cache is shared by all instances and by other
     * classes in this package; it is built with 5000L and the name "LoginTokens" when the class
     * loads.
     */
    static ExpiringCache loginTokens = new ExpiringCache( 5000L, "LoginTokens" );

    public static final String AKEY_NAME = "AKEY";

    public static final String HOME_SCAN_PREFERENCES = "Home_ScanPreferences";
    public static final String HOME_XMPP_USE_APPLET = "Home_XMPPUseApplet";
    public static final String HOME_XMPP_APPLET_INFO = "Home_XMPPAppletInfo";

    public static final String HOME_LICENSE_REQUIRED_USERS = "Home_LicenseRequiredUsers";
    public static final String HOME_LICENSE_ID = "Home_LicenseID";
    public static final String HOME_LICENSE_LICENSEE = "Home_LicenseLicensee";
    public static final String HOME_LICENSE_UPGRADE_DATE = "Home_LicenseUpgradeDate";
    public static final String HOME_LICENSE_EXPIRY_DATE = "Home_LicenseExpiryDate";
    public static final String HOME_LICENSE_MAX_USERS = "Home_LicenseMaxUsers";

    public static final String HOME_NOTIFICATION_CHECK_TIME = "Home_NotificationCheckTime";

    public static final String HOME_PREVIOUS_LOGIN_TIME = "Home_PreviousLoginTime";
    public static final String HOME_LOGIN_TOKEN = "Home_LoginToken";

    public static final String HOME_LOGIN_TIME = "Home_LoginTime";
    public static final String HOME_ACCOUNT_STATUS = "Home_AccountStatus";

    /**
     * LOGIN_PARAM and LOGIN_ACTION share the value "Login", so a plain string compare cannot tell
     * the parameter name from the action name.
     */
    public static final String LOGIN_PARAM = "Login";
    public static final String LOGO_NAME_PARAM = "LogoName";

    public static final String SCAN_USE_QUOTES_PARAM = "ScanUseQuotes";
    public static final String SCAN_DELAY_PARAM = "ScanDelay";
    public static final String SCAN_RESPONSE_PARAM = "ScanResponse";
    public static final String SCAN_SUCCESS_CODE_PARAM = "ScanSuccessCode";
    public static final String SCAN_COMMAND_PARAM = "ScanCommand";
    public static final String SCAN_ENABLED_PARAM = "ScanEnabled";

    /**
     * domain, hpassword, password and username are lower case, unlike the names around them, and
     * servlet parameter lookup is case-sensitive, so these values must match the sent names
     * exactly.
     */
    public static final String BODY_PARAM = "Body";
    public static final String LOGIN_TOKEN_PARAM = "LoginToken";
    public static final String WEB_PROPERTY_PREFIX_PARAM = "WebPropertyPrefix";
    public static final String PASSWORD2_PARAM = "Password2";
    public static final String PASSWORD1_PARAM = "Password1";
    public static final String PAGE_PARAM = "Page";
    public static final String DOMAIN_PARAM = "domain";
    public static final String HPASSWORD_PARAM = "hpassword";
    public static final String PASSWORD_PARAM = "password";
    public static final String USERNAME_PARAM = "username";

    public static final String MANUAL_BACKUP_ACTION = "ManualBackup";
    public static final String UPDATE_CONFIGURATION_ACTION = "UpdateConfiguration";
    public static final String UPLOAD_LOGO_ACTION = "UploadLogo";
    public static final String VIEW_LOGO_ACTION = "ViewLogo";
    public static final String VIEW_SCAN_PREFS_ACTION = "ViewScanPrefs";
    public static final String UPDATE_SCAN_PREFS_ACTION = "UpdateScanPrefs";

    public static final String SEND_XMPP_TO_ALL_DOMAINS_ACTION = "SendXMPPToAllDomains";
    public static final String SEND_XMPP_TO_DOMAIN_ACTION = "SendXMPPToDomain";
    public static final String VIEW_XMPP_APPLET_PAGE_ACTION = "ViewXMPPAppletPage";
    public static final String VIEW_NEXT_STARTUP_TIP_ACTION = "ViewNextStartupTip";
    public static final String DO_UPLOAD_LICENSE_ACTION = "DoUploadLicense";
    public static final String UPLOAD_LICENSE_ACTION = "UploadLicense";
    public static final String VIEW_LICENSE_ACTION = "ViewLicense";
    public static final String GET_NOTIFICATIONS_ACTION = "GetNotifications";
    public static final String FORCE_UPDATE_PASSWORD_ACTION = "ForceUpdatePassword";
    public static final String UPDATE_PASSWORD_ACTION = "UpdatePassword";
    public static final String VIEW_PAGE_ACTION = "ViewPage";
    public static final String EDIT_PREFS_ACTION = "EditPrefs";
    public static final String UPDATE_PREFS_ACTION = "UpdatePrefs";
    public static final String LOGOUT_ACTION = "Logout";
    public static final String HOME_ACTION = "Home";
    public static final String RELOAD_ACTION = "Reload";
    public static final String LOGIN_ACTION = "Login";

    /**
     * logoutPage, errorPage and startupPage start as null and nothing in this class assigns them.
     */
    public static String logoutPage;
    public static String errorPage;
    public static String startupPage;
    public static String homePage = "home.do";

    /**
     * Fetched once when the class loads, so every getSessionManager call returns this same object.
     */
    private static DomainDao sessionManager = EmbeddedDatabase.getSessionManager();

    static DomainDao getSessionManager()
    {
        return sessionManager;
    }

    public void init( ServletConfig config ) throws ServletException
    {
        super.init( config );
        // super.init runs first; because homePage is static, the servlet instance that initializes
        // last decides its value.
        homePage = config.getServletName();
    }

    /**
     * A new handler is built on every call, so no handler state carries over from one call to the
     * next.
     */
    protected BasePage getHandler()
    {
        return new HomeHandler( this );
    }

    /**
     * Computed afresh on each call rather than read from a stored field.
     */
    protected int getRequiredRole() throws Exception
    {
        return ServiceRegistry.clampChunk( 13 );
    }
}
