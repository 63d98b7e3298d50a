/*
 * Handles the account-level web actions of a servlet: direct or ticket-based login, forwarding a
 * login to another directory node, logout, session building, preference saving, password change
 * and reset, license and configuration file uploads, notification refresh, backups and
 * administrative views. FolderHandler returns a new LoginAction from createHandler, and
 * LoginAction.dispatch compares the action name with entries of its strings table and runs the
 * first matching private method. Static fields are shared by every request: the community manager,
 * the registration settings and loginThrottle, a cache of login tickets that sendLoginTicket fills
 * and that handleLogin and authenticate check and remove. A successful authenticate stores the
 * identity in a new HttpSession and then calls setupSession, whose session values later actions
 * such as refreshNotifications and showServerInfo read. The text tables are unmasked once at class
 * load by decryptString and xorDecode.
 */
package com.welrelor.freedom.web;

import com.valnorel.jsp.tags.ThemeResTag;
import com.welrelor.directory.DirectoryConfig;
import com.welrelor.directory.DirectoryEntry;
import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.UserAccount;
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
import com.welrelor.freedom.context2.FileSystemService;
import com.welrelor.freedom.calendar.ical.LicenseChecker;
import com.welrelor.freedom.calendar.ical.SessionHolder;
import com.welrelor.freedom.service.AccountService;
import com.welrelor.freedom.service.CalendarService;
import com.welrelor.freedom.service.ContactService;
import com.welrelor.freedom.service.ImapImportService;
import com.welrelor.freedom.service.MailService;
import com.welrelor.freedom.service.MessageBoardService;
import com.welrelor.freedom.service.SecurityReportService;
import com.welrelor.freedom.service.StoredPropertyService;
import com.welrelor.freedom.service.UserPreferenceService;
import com.welrelor.freedom.service.VirusScanService;
import com.welrelor.util.Base64;
import com.welrelor.util.Cache;
import com.welrelor.util.Checksum;
import com.welrelor.util.ClusterNodeInfo;
import com.welrelor.util.FileProperties;
import com.welrelor.util.FileUtils;
import com.welrelor.util.HexCodec;
import com.welrelor.util.LocalizedException;
import com.welrelor.util.Log;
import com.welrelor.util.RandomUtil;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.StringUtils;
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

/**
 * Servlet whose static fields are read by every LoginAction it creates. Of the non-final static
 * fields, only authManager, servletName, loginThrottle and secureCheckEnabled are assigned in this
 * class, in the static block and in initialize; the registration fields, defaultPath, id and
 * lastCheckTime get no value here.
 */
public class FolderHandler extends HandlerServlet {
    /**
     * Community manager taken from DatabaseManager.getHandler() in the static block. It serves
     * user lookup, login, password checks and the per-address clearing done after a failed login,
     * so any action that uses it relies on class initialization having completed.
     */
    private static CommunityManager authManager;
    /**
     * Assigned twice: first in the static block from a masked constant, then replaced by the
     * configured servlet name in initialize. handleLogin builds its post-login redirect URL from
     * this value, so a request served before initialize would use the static value.
     */
    public static String servletName;
    /**
     * When null while HandlerServlet.registrationHost is set, a login by the system user name is
     * forwarded to registrationPage with code type strings[56] instead of completing.
     */
    public static String registrationCode;
    /**
     * Plays the same role as registrationCode for the license step; authenticate checks it only
     * after the registrationCode check, against HandlerServlet.licenseRegistrationHost, and
     * forwards with code type strings[64].
     */
    public static String licenseRegistrationCode;
    /**
     * Put into the request as the strings[65] attribute each time authenticate, uploadFile or
     * uploadFileLegacy forwards to registrationPage.
     */
    public static String registrationPassword;
    /**
     * Dispatcher path that every registration forward in authenticate, uploadFile and
     * uploadFileLegacy targets.
     */
    public static String registrationPage;
    /** Set by the services at start: AccountService's defaultPath and UserService's instanceId. */
    public static String defaultPath;
    public static String id;
    /**
     * Constants text01 to text65 are each computed once at class load by decryptString over the
     * array decodeString returns. text59 and text61 use field initializers, and the static block
     * assigns the other sixty-three in an order unrelated to their numbers.
     */
    public static final String text01;
    public static final String text02;
    public static final String text03;
    public static final String text04;
    public static final String text05;
    public static final String text06;
    public static final String text07;
    public static final String text08;
    public static final String text09;
    public static final String text10;
    public static final String text11;
    public static final String text12;
    public static final String text13;
    public static final String text14;
    public static final String text15;
    public static final String text16;
    public static final String text17;
    public static final String text18;
    public static final String text19;
    public static final String text20;
    public static final String text21;
    public static final String text22;
    public static final String text23;
    public static final String text24;
    public static final String text25;
    public static final String text26;
    public static final String text27;
    public static final String text28;
    public static final String text29;
    public static final String text30;
    public static final String text31;
    public static final String text32;
    public static final String text33;
    public static final String text34;
    private static final String text35;
    public static final String text36;
    public static final String text37;
    public static final String text38;
    public static final String text39;
    public static final String text40;
    public static final String text41;
    public static final String text42;
    public static final String text43;
    public static final String text44;
    public static final String text45;
    public static final String text46;
    public static final String text47;
    public static final String text48;
    public static final String text49;
    private static final String text50;
    private static final String text51;
    public static final String text52;
    public static final String text53;
    public static final String text54;
    public static final String text55;
    public static final String text56;
    public static final String text57;
    public static final String text58;
    /**
     * Static field initializers and the static block run in source order, so text59 and text61 are
     * computed before any constant that the static block assigns.
     */
    public static final String text59 = decryptString(decodeString(""));
    public static final String text60;
    public static final String text61 = decryptString(decodeString(""));
    public static final String text62;
    public static final String text63;
    public static final String text64;
    public static final String text65;
    /**
     * Ticket store keyed by the ticket string. sendLoginTicket inserts a ticket, authenticate
     * refuses modes strings[246] and strings[242] when the posted ticket is not found here, and
     * handleLogin removes a ticket once it has prepared the directory redirect or once
     * authenticate returns true.
     */
    static Cache loginThrottle;
    /**
     * Set true in the static block. changeLanguage calls RuntimeState.checkedEighth(9) only when
     * this is true and the request scheme, lower-cased, equals strings[210].
     */
    public static boolean secureCheckEnabled;
    public static Long lastCheckTime;

    /**
     * Returns RuntimeState.checkedEighth(13). authenticate calls it when a localized view
     * parameter is present and discards the returned value, so only what the call does or throws
     * matters there.
     */
    protected int getSessionLimit() throws Exception {
        return com.welrelor.freedom.context2.RuntimeState.checkedEighth(13);
    }

    /**
     * Returns a new LoginAction on every call; the handler keeps no state of its own apart from
     * the request and response it works on, and reaches the servlet through FolderHandler.this.
     */
    @Override
    protected HandlerServlet.RequestHandler createHandler() {
        return new LoginAction();
    }

    /**
     * Request handler whose dispatch picks one private method per action name. Every action name,
     * parameter, session key, service name and view it uses is an entry of strings chosen by
     * position, so moving or inserting an entry changes which action, attribute or service each
     * method touches.
     */
    class LoginAction extends HandlerServlet.RequestHandler {
        /**
         * Text table built once when LoginAction is initialized: each element is the array
         * returned by xorEncodeAlt, unmasked by xorDecode and interned. Indices used below reach
         * 274, and the same position can serve as an action name in dispatch and as a parameter or
         * attribute name elsewhere.
         */
        private static String[] strings = {xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")), xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt("")),
                xorDecode(xorEncodeAlt(""))};

        LoginAction() {
        }

        /**
         * Stores one preference through the service strings[93] and then refreshes the session
         * values that depend on it. The key's prefix picks the storage form: strings[204] means a
         * list split on '~', strings[205] a list split with StringTokenizer, anything else a
         * single value stored with strings[206]. Both list forms are stored with strings[208].
         * Callers are applyParameter, applySettings and, through applyParameter, authenticate.
         */
        private void applySetting(String category, String key, String value) throws Exception {
            // With debugFlag zero each branch below ends as described; a nonzero value makes the
            // loops stop after one pass and lets a list branch also fall through to the later
            // calls.
            int dbg = HandlerServlet.debugFlag;
            // For category strings[201], a name stored in the session under strings[207] is put in
            // front of the category, so the same key is stored separately per stored name. The two
            // checks at the end of this method compare the category after this prefixing.
            if (category.equals(strings[201])) {
                String domainName = (String) getSessionValue(strings[207], false);
                if (domainName != null) {
                    category = domainName + category;
                }
            }
            settingBlock: {
                // The first six characters of the key are cut off. The value strings[167] stands
                // for an empty list; any other value is split on '~', so a~b~c is stored as the
                // three items a, b and c.
                if (key.startsWith(strings[204])) {
                    key = key.substring(6);
                    List<String> arr = value.equals(strings[167]) ? new ArrayList<>() : StringUtils.splitByChar(value, '~');
                    if (dbg != 0)
                        arr = StringUtils.splitByChar(value, '~');
                    HandlerServlet.appContext.callService(strings[93], strings[208], getUserKey(), category, key, arr);
                    if (dbg == 0)
                        break settingBlock;
                }
                // The first three characters of the key are cut off and the value is split on any
                // of the delimiter characters in strings[203]. StringTokenizer returns no empty
                // token between two adjacent delimiters, so such a gap adds no item to the list.
                if (key.startsWith(strings[205])) {
                    key = key.substring(3);
                    ArrayList<String> arr = new ArrayList<>();
                    StringTokenizer st = new StringTokenizer(value, strings[203]);
                    while (st.hasMoreTokens()) {
                        arr.add(st.nextToken());
                        if (dbg != 0)
                            break;
                    }
                    HandlerServlet.appContext.callService(strings[93], strings[208], getUserKey(), category, key, arr);
                    if (dbg != 0)
                        HandlerServlet.appContext.callService(strings[93], strings[206], getUserKey(), category, key, value);
                } else {
                    HandlerServlet.appContext.callService(strings[93], strings[206], getUserKey(), category, key, value);
                }
            }
            // After the store, category strings[201] with key strings[202] also replaces the
            // session time zone under strings[21], the key setupSession fills.
            // TimeZone.getTimeZone returns GMT for an ID it does not know, so an unknown value
            // changes the session zone to GMT rather than failing.
            if (category.equals(strings[201]) && key.equals(strings[202])) {
                TimeZone tz = TimeZone.getTimeZone(value);
                setSessionValue(strings[21], tz);
            }
            // Key strings[199] drops two cached session values and then calls getUserLocale with
            // the session, so that call runs after the new preference has been stored.
            if (category.equals(strings[201]) && key.equals(strings[199])) {
                removeSessionValue(strings[200]);
                removeSessionValue(strings[209]);
                HandlerServlet.getUserLocale(getSession());
            }
        }

        /**
         * Splits a parameter name at its first underscore (character 95) into category and key, so
         * mail_sort gives category mail and key sort, and a_b_c gives a and b_c. Names without an
         * underscore are ignored without error.
         */
        private void applyParameter(String param, String value) throws Exception {
            int i = param.indexOf(95);
            if (i != -1) {
                String category = param.substring(0, i);
                String key = param.substring(i + 1);
                applySetting(category, key, value);
            }
        }

        /**
         * Builds the session state that the logged-in views read, for the account and key given.
         * authenticate calls it after storing the identity attributes, and refreshSession and
         * switchUser call it again to rebuild. Each call replaces the root tree, the id allocator,
         * the per-tree values, the theme, time zone, timer table, notification time and
         * secure-mode flag.
         */
        private void setupSession(UserAccount userMgr, UserKey uk) throws Exception {
            int dbg = HandlerServlet.debugFlag;
            HttpSession sess = getSession();
            String displayName = userMgr.getDisplayName();
            sess.setAttribute(strings[29], displayName);
            // The numeric password, the login Date and a SessionAttachments holder for this key
            // are stored next to the display name; each rebuild gives a new Date and a new holder.
            sess.setAttribute(strings[25], userMgr.getNumericPassword());
            sess.setAttribute(strings[17], new Date());
            sess.setAttribute(strings[23], new SessionAttachments(uk));
            // Preferences are loaded before the theme, locale and secure-mode lookups further
            // down, all of which read preferences.
            UserPreferenceService.instance.preLoadAllPreferences(uk);
            // Drops the value under strings[34], so a rebuilt session does not keep one from
            // before.
            getSession().removeAttribute(strings[34]);
            // The five subtrees are fetched from their services and then inserted under a new
            // RootDatum in a fixed order: mail, message board, calendar, contacts, file system.
            // The account status is fetched here but kept only as its own session value, not in
            // the tree.
            Datum rootDatum = new RootDatum("");
            Datum mailTree = MailService.instance.populateTree(userMgr);
            Datum mbTree = MessageBoardService.instance.populateTree(userMgr);
            Datum calTree = CalendarService.instance.populateTree(userMgr);
            ContactsFolderDatum contactsTree = ContactService.instance.getTreeFolders(uk);
            AccountStatusDatum acctStatus = AccountService.instance.getAccountStatus(uk);
            Datum fileSystem = FileSystemService.instance.getBaseFolder(uk, 1, true);
            rootDatum.insert(mailTree);
            rootDatum.insert(mbTree);
            rootDatum.insert(calTree);
            rootDatum.insert(contactsTree);
            rootDatum.insert(fileSystem);
            HandlerServlet.getUserLocale(getSession());
            // A new SequenceIdAllocator is stored in the session before any id is handed out, so
            // the ids given below and any later lookups through the session value come from the
            // same allocator.
            SequenceIdAllocator idAlloc = new SequenceIdAllocator();
            setSessionValue(strings[14], idAlloc);
            // The base folder gets an id derived from its path, then each direct child that is a
            // FileFolderDatum; children of other types are passed over, and deeper levels are not
            // visited here.
            fileSystem.setId(idAlloc.idFor(fileSystem.getPath()));
            Enumeration sf = fileSystem.children();
            while (sf.hasMoreElements()) {
                FileSystemDatum fsd = (FileSystemDatum) sf.nextElement();
                if (fsd instanceof FileFolderDatum)
                    fsd.setId(idAlloc.idFor(fsd.getPath()));
                if (dbg != 0)
                    break;
            }
            // The root and each subtree are stored under their own keys, so views can read one
            // subtree without walking the root.
            setSessionValue(strings[20], rootDatum);
            setSessionValue(strings[15], mailTree);
            setSessionValue(strings[19], mbTree);
            setSessionValue(strings[30], calTree);
            setSessionValue(strings[11], contactsTree);
            setSessionValue(strings[35], acctStatus);
            setSessionValue(strings[32], fileSystem);
            // The theme is read from preferences already loaded above and stored as a plain
            // String.
            String themeName = ThemeResTag.getBaseThemeFromPreferences(getSession());
            setSessionValue(strings[24], (Object) themeName);
            // The time zone returned by the service strings[10] with call strings[16] replaces any
            // value applySetting put under strings[21] earlier.
            TimeZone timezone = (TimeZone) HandlerServlet.appContext.callService(strings[10], strings[16], uk);
            setSessionValue(strings[21], timezone);
            // An empty Hashtable from String to Integer is placed under strings[33]; every rebuild
            // starts it empty again.
            Hashtable<String, Integer> bufferTimes = new Hashtable<>();
            setSessionValue(strings[33], bufferTimes);
            // Current time in milliseconds under strings[13]. refreshNotifications passes this
            // value to the notification service as the time to ask from, and replaces it when a
            // NotificationInfoTime arrives.
            setSessionValue(strings[13], new Long(System.currentTimeMillis()));
            // Secure mode narrows in three steps: the server-wide flag from service strings[12]
            // with call strings[27]; then the user's strings[28] preference, defaulting to
            // strings[31], must equal strings[31] ignoring case; then the user class stored under
            // strings[18] must grant strings[22]. Any step that yields false leaves the result
            // false.
            boolean secureMode = (Boolean) HandlerServlet.appContext.callService(strings[12], strings[27]);
            if (secureMode) {
                String secPref = HandlerServlet.getPreference(getSession(), strings[28]);
                if (secPref == null)
                    secPref = strings[31];
                secureMode = secPref.equalsIgnoreCase(strings[31]);
            }
            if (secureMode) {
                // Reads the user class datum that authenticate stores under strings[18] before it
                // calls this method, so a session built without that attribute cannot pass this
                // step.
                UserClassDatum ucd = (UserClassDatum) getSessionObject(strings[18]);
                secureMode = ucd.hasPermission(strings[22]);
            }
            setSessionValue(strings[26], new Boolean(secureMode));
            // Flushes the application context after everything above has been read and stored.
            HandlerServlet.appContext.flush();
        }

        /**
         * Returns true once the user is logged in and the session is built, and false after
         * forwarding the request elsewhere: the password setup page, the registration page or the
         * page for accounts with status 3. Bad credentials throw. Views strings[190] and
         * strings[258] resolve the key straight from name and password; every other view goes
         * through loginUser and one of the auth modes, with the agent's credentials checked and
         * the session built for the real user.
         */
        private boolean authenticate() throws Exception {
            int dbg = HandlerServlet.debugFlag;
            String view = getRequestedView();
            // The user name parameter is required and trimmed; the trimmed name is what every
            // lookup below receives.
            String userName = getParam(strings[148]).trim();
            String userPass = null;
            UserKey uk = null;
            UserAccount userMgr = null;
            if (view.equals(strings[190]) || view.equals(strings[258])) {
                userPass = getParam(strings[65]);
                uk = authManager.resolveUserKey(userName, userPass, this.request);
                try {
                    // Any failure to load the account clears authManager's state for the client
                    // address and is reported as a security failure naming the user and the
                    // address, whatever the original exception was.
                    userMgr = authManager.getUserClassByKeyAndName(uk, this.request.getRemoteAddr());
                } catch (Exception untEx) {
                    authManager.clearSession(getClientAddress());
                    throw new FreedomSecurityException(strings[187], strings[243] + userName + strings[254] + getClientAddress());
                }
            } else {
                ComboUserLoginResult cur = null;
                // A missing auth mode means strings[246]. The ticket parameter is required in
                // every mode except strings[239].
                String authMode = getParam(strings[178], false);
                if (authMode == null)
                    authMode = strings[246];
                boolean hasTicket = !authMode.equals(strings[239]);
                String ticket = getParam(strings[3], hasTicket);
                // In modes strings[246] and strings[242] a posted ticket must still be present in
                // loginThrottle; this is checked before strings[238] is renamed just below.
                if (ticket != null && (authMode.equals(strings[246]) || authMode.equals(strings[242])) &&
                        FolderHandler.loginThrottle.get(ticket) == null)
                    throw new LocalizedException(strings[177]);
                // From here on strings[238] is handled exactly as strings[242].
                if (authMode.equals(strings[238]))
                    authMode = strings[242];
                if (authMode.equals(strings[242])) {
                    // The posted hex text under strings[182] is turned into bytes and run through
                    // TripleDesCipher.desEdeCipher keyed with the ticket's bytes in encoding
                    // strings[240]; the result is itself hex text of the password bytes, which are
                    // read in encoding strings[223].
                    String encrPass = getParam(strings[182]);
                    byte[] bEncrPass = HexCodec.parseHex(new StringReader(encrPass));
                    byte[] bUserPass = TripleDesCipher.desEdeCipher(bEncrPass, ticket.getBytes(strings[240]), false);
                    // Trailing zero bytes of the block are dropped before the hex step: a 16-byte
                    // result whose last three bytes are zero keeps 13 bytes.
                    int lastNonNullChar = bUserPass.length;
                    // drop the zero padding of the decoded block
                    while (bUserPass[lastNonNullChar - 1] == 0 || dbg != 0) {
                        lastNonNullChar--;
                        if (dbg != 0)
                            break;
                    }
                    String hexInputPass = new String(bUserPass, 0, lastNonNullChar, strings[240]);
                    byte[] bInputPass = HexCodec.parseHex(new StringReader(hexInputPass));
                    userPass = new String(bInputPass, strings[223]);
                } else if (authMode.equals(strings[239])) {
                    userPass = getParam(strings[65]);
                }
                // Any session the request already has is invalidated before login, so the
                // attributes stored below go into a new session created with getSession(true).
                HttpSession oldSession = this.request.getSession(false);
                if (oldSession != null)
                    oldSession.invalidate();
                try {
                    // loginUser returns a ComboUserLoginResult holding the real user and, when
                    // present, a super user.
                    cur = FolderHandler.authManager.loginUser(userName, this.request);
                } catch (LogicException untEx) {
                    // When loginUser fails and IMAP import is enabled, a user that lookupUser also
                    // cannot find may still log in if ImapImportService accepts the name and
                    // password; loginUser is then tried once more, and a second LogicException is
                    // wrapped in a plain Exception. A user that lookupUser does find, or any
                    // failure while IMAP import is disabled, ends in a security failure naming the
                    // user and client address.
                    boolean failAuth = true;
                    if (ImapImportService.instance.imapEnabled)
                        try {
                            FolderHandler.authManager.lookupUser(userName, this.request);
                        } catch (Exception exDisc) {
                            // Mode strings[246] posts no plain password, so userPass is still null
                            // here and the IMAP path cannot be used; that case stops with
                            // strings[231].
                            if (userPass == null)
                                throw new Exception(strings[231]);
                            if (ImapImportService.instance.authenticateAccount(userName, userPass)) {
                                failAuth = false;
                            } else {
                                throw new FreedomSecurityException(strings[187], strings[217] + userName + strings[245] + getClientAddress());
                            }
                        }
                    if (failAuth) {
                        throw new FreedomSecurityException(strings[187], strings[230] + userName + strings[245] + getClientAddress() + strings[218] + untEx + "");
                    }
                    try {
                        cur = FolderHandler.authManager.loginUser(userName, this.request);
                    } catch (LogicException le2) {
                        throw new Exception(strings[256] + userName, le2);
                    }
                }
                UserAccount agent = null;
                // Credentials are checked against the super user when the result has one,
                // otherwise against the real user; the session is built for the real user either
                // way.
                if (cur.getSuperUser() == null) {
                    agent = authManager.findUserClassById(cur.getRealUser().getId());
                    if (dbg != 0)
                        agent = authManager.findUserClassById(cur.getSuperUser().getId());
                } else {
                    agent = authManager.findUserClassById(cur.getSuperUser().getId());
                }
                // A non-null text from buildLoginToken for the agent's key and client address
                // refuses the login, and that text becomes the exception message.
                String reason = FolderHandler.authManager.buildLoginToken(agent.getUserKey(), getClientAddress());
                if (reason != null)
                    throw new FreedomSecurityException(reason);
                String ues = agent.getPassword();
                // An agent with no stored password is forwarded to strings[244] with its user name
                // and domain name as request attributes, and the login stops with false.
                if (ues == null) {
                    this.request.setAttribute(strings[241], agent.getUserName());
                    this.request.setAttribute(strings[221], agent.getDomain().getName());
                    FolderHandler.this.getServletContext().getRequestDispatcher(strings[244]).forward(this.request, this.response);
                    return false;
                }
                boolean passOk = false;
                // Modes strings[242] and strings[239] check the plain password with checkPassword.
                // Mode strings[246] computes MD5 over the ticket followed by the stored password,
                // encoded with strings[257], and compares the 16-byte digest with the Base64 value
                // posted under strings[182]. Any other mode is refused.
                passwordCheck: {
                    if (authMode.equals(strings[242])) {
                        passOk = agent.checkPassword(userPass);
                        if (dbg == 0)
                            break passwordCheck;
                    }
                    if (authMode.equals(strings[246])) {
                        String duplicate = ticket + ues;
                        byte[] digBuf = duplicate.getBytes(strings[257]);
                        MD5Digest digInst = new MD5Digest();
                        digInst.update(digBuf, 0, digBuf.length);
                        digBuf = new byte[digInst.getDigestSize()];
                        digInst.doFinal(digBuf, 0);
                        byte[] bClientDig = Base64.decode(getParam(strings[182]));
                        passOk = HexCodec.arraysEqual(digBuf, bClientDig);
                        // In mode strings[246] the stored password replaces userPass, so the
                        // session hash stored later is computed from it.
                        userPass = ues;
                        if (dbg == 0)
                            break passwordCheck;
                    }
                    if (authMode.equals(strings[239])) {
                        passOk = agent.checkPassword(userPass);
                        if (dbg == 0)
                            break passwordCheck;
                    }
                    throw new FreedomSecurityException(strings[222] + authMode);
                }
                // A failed check clears authManager's state for the client address and names the
                // agent and address in the security failure.
                if (!passOk) {
                    FolderHandler.authManager.clearSession(getClientAddress());
                    throw new FreedomSecurityException(strings[187], strings[243] + agent.getQualifiedName() + strings[254] + getClientAddress());
                }
                // The session is built for the real user from the combo result, even when a super
                // user's credentials were checked.
                userMgr = authManager.findUserClassById(cur.getRealUser().getId());
                uk = userMgr.getUserKey();
            }
            // Only the system user name is forwarded here. The registration check runs first and
            // the license check second; each forwards to registrationPage with its own host, the
            // shared password and its code type, and returns false, so at most one forward
            // happens.
            if (userMgr.isSystemUserName() && FolderHandler.registrationCode == null && HandlerServlet.registrationHost != null) {
                this.request.setAttribute(strings[148], HandlerServlet.registrationHost);
                this.request.setAttribute(strings[65], FolderHandler.registrationPassword);
                this.request.setAttribute(strings[63], strings[56]);
                FolderHandler.this.getServletContext().getRequestDispatcher(FolderHandler.registrationPage).forward(this.request, this.response);
                return false;
            }
            if (userMgr.isSystemUserName() && FolderHandler.licenseRegistrationCode == null && HandlerServlet.licenseRegistrationHost != null) {
                this.request.setAttribute(strings[148], HandlerServlet.licenseRegistrationHost);
                this.request.setAttribute(strings[65], FolderHandler.registrationPassword);
                this.request.setAttribute(strings[63], strings[64]);
                FolderHandler.this.getServletContext().getRequestDispatcher(FolderHandler.registrationPage).forward(this.request, this.response);
                return false;
            }
            // The login is recorded before the status check, so an account with status 3 also has
            // a recorded login before it is forwarded to strings[244].
            notifyUserLogin(userMgr);
            if (userMgr.getStatus() == 3) {
                this.request.setAttribute(strings[241], userMgr.getUserName());
                this.request.setAttribute(strings[221], userMgr.getDomain().getName());
                FolderHandler.this.getServletContext().getRequestDispatcher(strings[244]).forward(this.request, this.response);
                return false;
            }
            // HttpSessionInfo collects domain id, user id, names and login time; it is stored
            // under strings[214], where logoutOtherSessions finds each session's id and domain.
            HttpSessionInfo sessionInfo = new HttpSessionInfo();
            sessionInfo.domainid = userMgr.getDomain().getId();
            sessionInfo.userid = userMgr.getUserId();
            sessionInfo.username = userMgr.getUserName();
            sessionInfo.domainName = userMgr.getDomain().getName();
            sessionInfo.loginTime = System.currentTimeMillis();
            HttpSession sess = this.request.getSession(true);
            sess.setAttribute(strings[220], uk);
            sess.setAttribute(strings[241], userMgr.getUserName());
            sess.setAttribute(strings[221], sessionInfo.domainName);
            sess.setAttribute(strings[251], new Long(sessionInfo.domainid));
            // The user class datum stored here is read by setupSession for the secure-mode
            // permission, so it must be set before that call.
            sess.setAttribute(strings[18], FolderHandler.authManager.getUserClassDatum(sessionInfo.domainid, userMgr.getClassId()));
            sess.setAttribute(strings[234], new Boolean(userMgr.isSystemUserName()));
            sess.setAttribute(strings[237], new Boolean(userMgr.isSystemAccount()));
            sess.setAttribute(strings[248], new Boolean(userMgr.isManager()));
            sess.setAttribute(strings[226], new Date(userMgr.getLastUpdate()));
            // The session keeps hashPassword of the password used, not the password itself;
            // changePassword replaces this value and showServerInfo passes it to a service.
            sess.setAttribute(strings[105], UserAccount.hashPassword(userPass));
            sess.setAttribute(strings[214], sessionInfo);
            // Token made from the length of the qualified name followed by the first five
            // characters of the session id: a 14-character name with a session id starting ABCDE
            // gives 14ABCDE. handleLogin appends this token to its redirect URLs under
            // strings[185].
            String jspContext = Integer.toString(userMgr.getQualifiedName().length()) + sess.getId().substring(0, 5);
            sess.setAttribute(strings[195], jspContext);
            // Binds the user key with strings[201] and the client address in SessionHolder.
            SessionHolder.bind(uk, strings[201], getClientAddress());
            // A key that carries a suName also logs message strings[233] at level 33.
            if (uk.suName != null)
                Log.logLevel(33, strings[233]);
            // setupSession runs only after the identity attributes above are stored, because it
            // reads them from the session.
            setupSession(userMgr, uk);
            // Names whose first character is '%' do not update the account's last-update time.
            if (userName.charAt(0) != '%')
                userMgr.touchLastUpdate();
            // An optional localized view is stored in the session under strings[207], the value
            // applySetting later puts in front of category strings[201]; getSessionLimit is called
            // first and its result is not used.
            String localizedView = getParam(strings[236], false);
            if (localizedView != null) {
                FolderHandler.this.getSessionLimit();
                setSessionValue(strings[207], (Object) localizedView);
            }
            // When the user has no first-weekday preference, one is stored from the server's
            // default Calendar through applyParameter, so the name strings[228] is split at its
            // first underscore.
            String weekday = HandlerServlet.getPreference(sess, strings[228]);
            if (weekday == null) {
                Calendar loc = Calendar.getInstance();
                int weekInd = RandomUtil.indexOfWeekDay(loc.getFirstDayOfWeek());
                applyParameter(strings[228], Integer.toString(weekInd));
            }
            // Only 1, 4 and 7 are kept as the minimal days in the first week; any other locale
            // value becomes 4, so a locale reporting 2 stores 4.
            String minDaysInWeek = HandlerServlet.getPreference(sess, strings[229]);
            if (minDaysInWeek == null) {
                Calendar loc = Calendar.getInstance();
                int m = loc.getMinimalDaysInFirstWeek();
                if (m != 1 && m != 4 && m != 7)
                    m = 4;
                applyParameter(strings[229], Integer.toString(m));
            }
            // Each parameter whose name starts with strings[232] has its first eleven characters
            // cut off and, when its value is non-empty, is applied through applyParameter as a
            // category_key preference.
            Enumeration e = this.request.getParameterNames();
            while (e.hasMoreElements()) {
                String paramName = (String) e.nextElement();
                if (paramName.startsWith(strings[232])) {
                    String settingName = paramName.substring(11);
                    String value = this.request.getParameter(paramName);
                    if (value != null && value.length() > 0)
                        applyParameter(settingName, value);
                }
                if (dbg != 0)
                    break;
            }
            // One login line at level 134 with the qualified name, client address, whether the
            // request was secure, the language (strings[225] when no localized view was given) and
            // the request header strings[227].
            String logMsg = strings[69] + userMgr.getQualifiedName() + strings[255];
            String langCode = localizedView;
            if (langCode == null)
                langCode = strings[225];
            logMsg = logMsg + strings[247] + getClientAddress() + strings[219] + this.request.isSecure() + strings[250] + langCode + strings[249] +

                    this.request.getHeader(strings[227]) + "";
            HandlerServlet.logger.logMessageAt(134, logMsg);
            // Results of the service strings[253] call strings[235] become a session notice only
            // when the array is non-empty: a count message with the summed message total, an extra
            // line when the total is above zero, then one line per result with an exception.
            // Results of 3 and 0 messages, the second failed, give total 3, the extra line and
            // that exception text.
            MailAccountCheckInfo[] checkResults = (MailAccountCheckInfo[]) HandlerServlet.appContext.callService(strings[253], strings[235], getUserKey());
            if (checkResults.length > 0) {
                int total = 0;
                for (int i = 0; i < checkResults.length; i++) {
                    total += (checkResults[i]).messages;
                    if (dbg != 0)
                        break;
                }
                String msg = com.welrelor.freedom.context2.MessageCatalog.getFormattedMessage(getUserKey(), strings[224], new Object[]{new Integer(total)});
                if (total > 0)
                    msg = msg + '\n' + com.welrelor.freedom.context2.MessageCatalog.getMessage(getUserKey(), strings[252]);
                for (int i = 0; i < checkResults.length; i++) {
                    if ((checkResults[i]).exception != null)
                        msg = msg + '\n' + (checkResults[i]).exception;
                    if (dbg != 0)
                        break;
                }
                // Stored as session attribute strings[211]; changeLanguage reads and removes the
                // value under the same key when its target is strings[212].
                sess.setAttribute(strings[211], msg);
            }
            return true;
        }

        /**
         * Records the login on the account; authenticate calls this before checking the account
         * status.
         */
        private void notifyUserLogin(UserAccount user) throws Exception {
            user.recordLogin();
        }

        /**
         * With directory lookup enabled the user is not authenticated on this node: the user's
         * node is looked up, a posted ticket is first sent to that node's sendLoginTicket action,
         * and the browser gets a 307 to this same action there carrying name, ticket, mode and
         * encrypted password. Otherwise authenticate runs here and, on success, the request is
         * redirected to changeLanguage or given the view strings[192].
         */
        private void handleLogin() throws Exception {
            int dbg = HandlerServlet.debugFlag;
            String ticket = getParam(strings[3], false);
            if (DirectoryConfig.getInstance().isEnabled()) {
                String username = getParam(strings[148]).trim();
                DirectoryEntry ue = DirectoryConfig.getInstance().getLookupService().lookup(username);
                // A name the directory cannot find, or an entry that is not active, stops the
                // login before any URL is built.
                if (ue == null)
                    throw new FreedomSecurityException(strings[187], strings[193] + username);
                if (!ue.isActive())
                    throw new FreedomSecurityException(strings[175]);
                int port = DirectoryConfig.getInstance().getPort();
                // The ticket must be present in this node's loginThrottle and is removed before it
                // is sent on, so the same ticket cannot pass this node's check again.
                if (ticket != null) {
                    if (FolderHandler.loginThrottle.get(ticket) == null)
                        throw new FreedomException(strings[177]);
                    FolderHandler.loginThrottle.remove(ticket);
                    // Target is the sendLoginTicket action (strings[122]) on the user's node at
                    // the configured port with this request's context path.
                    String url = strings[179] + ue.host + ':' + port + this.request.getContextPath() + strings[186] + strings[122] + '&' + strings[3] + '=' +

                            ticket;
                    // openStream is used only to make the call; its content is discarded. A
                    // failure to reach the node is logged and refuses the login with a security
                    // failure naming the host.
                    URL obj = new URL(url);
                    try {
                        obj.openStream().close();
                    } catch (IOException ioex) {
                        Log.logMessageAndError(0, strings[180] + ue.host, ioex);
                        throw new FreedomSecurityException(strings[187], strings[180] + ue.host);
                    }
                }
                // Target is this same login action (strings[120]) on the user's node; the user
                // name is percent-encoded, and the ticket and mode are appended only when they
                // were posted.
                String url = strings[179] + ue.host + ':' + port + this.request.getContextPath() + strings[186] + strings[120] + '&' + strings[148] + '=' +

                        StringUtils.percentEncode(username);
                if (ticket != null)
                    url = url + '&' + strings[3] + '=' + ticket;
                String authMode = getParam(strings[178], false);
                if (authMode != null)
                    url = url + '&' + strings[178] + '=' + authMode;
                String userPass = getParam(strings[65], false);
                // a posted password stays in the body, which the redirect below sends on
                if (userPass != null && !this.request.getMethod().equalsIgnoreCase("POST"))
                    url = url + '&' + strings[65] + '=' + StringUtils.percentEncode(userPass);
                // The encrypted password is appended percent-encoded whenever present, whatever
                // the request method.
                String encrPass = getParam(strings[182], false);
                if (encrPass != null)
                    url = url + '&' + strings[182] + '=' + StringUtils.percentEncode(encrPass);
                // 307 has the browser repeat the request, a POST with its body, at the node's address
                this.response.setStatus(javax.servlet.http.HttpServletResponse.SC_TEMPORARY_REDIRECT);
                this.response.setHeader("Location", url);
                if (dbg == 0)
                    return;
            }
            // After a successful login the service strings[6] call strings[183] runs for the new
            // key, and the ticket used, if any, is removed from loginThrottle.
            if (authenticate()) {
                HandlerServlet.appContext.callService(strings[6], strings[183], getUserKey());
                if (ticket != null)
                    FolderHandler.loginThrottle.remove(ticket);
                String method = this.request.getMethod();
                // Method strings[184], a request URI not containing strings[194] and a
                // strings[191] parameter other than strings[190] lead to a redirect to this
                // servlet with action strings[147], which dispatch maps to changeLanguage; the
                // current time is appended in hex (4096 ms gives 1000) followed by the session
                // token under strings[185].
                if (method.equalsIgnoreCase(strings[184]) && this.request.getRequestURI().indexOf(strings[194]) == -1 &&
                        !StringUtils.nullToEmpty(this.request.getParameter(strings[191])).equals(strings[190])) {
                    String url = FolderHandler.servletName + '?' + strings[188] + '=' + strings[147] + '&' + strings[181] + strings[176] +

                            Long.toHexString(System.currentTimeMillis()) + '&' + strings[185] + '=' +

                            getSessionObject(strings[195]);
                    // Parameters strings[191] and strings[89], when posted, are appended to the
                    // redirect URL.
                    if (getParam(strings[191], false) != null)
                        url = url + "" + strings[191] + "" + getParam(strings[191]);
                    if (getParam(strings[89], false) != null)
                        url = url + "" + strings[89] + "" + getParam(strings[89]);
                    this.response.sendRedirect(url);
                    if (dbg == 0)
                        return;
                }
                // A posted redirect target is encrypted by the application context, the session
                // token is appended under strings[185], and the result is left as a request
                // attribute for the view strings[192].
                String redirect = this.request.getParameter(strings[189]);
                if (redirect != null) {
                    redirect = HandlerServlet.appContext.encrypt(redirect);
                    String jspContext = (String) getSessionObject(strings[195]);
                    redirect = redirect + '&' + strings[185] + '=' + jspContext;
                    this.request.setAttribute(strings[189], redirect);
                }
                setView(strings[192]);
            }
        }

        /**
         * The logout service runs first, while getUserKey can still read the session; the response
         * header strings[8] is set and the session is invalidated last, after the view has been
         * chosen.
         */
        private void logout() throws Exception {
            HandlerServlet.appContext.callService(strings[6], strings[7], getUserKey());
            this.response.setHeader(strings[8], strings[9]);
            setView(HandlerServlet.logoutView);
            this.request.getSession().invalidate();
        }

        /**
         * Mail folder statistics are recalculated before setupSession, whose mail tree is fetched
         * afterwards; the whole session tree is then rebuilt for the same key and the view
         * strings[192] is shown.
         */
        private void refreshSession() throws Exception {
            UserKey uk = getUserKey();
            MailService.instance.recalcMailFolderStats(uk);
            UserAccount userMgr = FolderHandler.authManager.getUser(uk);
            setupSession(userMgr, uk);
            setView(strings[192]);
        }

        /**
         * Rebuilds the session for the current key like refreshSession but without the mail
         * statistics step, marks the datums as changed and shows view strings[86].
         */
        private void switchUser() throws Exception {
            UserKey uk = getUserKey();
            UserAccount userMgr = FolderHandler.authManager.getUser(uk);
            setupSession(userMgr, uk);
            markDatumsChanged();
            setView(strings[86]);
        }

        /**
         * Only sets the view strings[196]; no session or parameter is read.
         */
        private void showLoginPage() throws Exception {
            setView(strings[196]);
        }

        /**
         * Treats every parameter whose name does not end in strings[91] and contains an underscore
         * as category_key: a null value from getParam deletes the preference through service
         * strings[93] call strings[87], any other value goes through applySetting. With
         * strings[89] posted the view is strings[86] and neither flush nor refreshSession runs;
         * otherwise both run.
         */
        private void applySettings() throws Exception {
            int dbg = HandlerServlet.debugFlag;
            boolean treeEmpty = false;
            Enumeration e = this.request.getParameterNames();
            while (e.hasMoreElements()) {
                String paramName = (String) e.nextElement();
                if (!paramName.endsWith(strings[91]) || dbg != 0) {
                    int i = paramName.indexOf('_');
                    if (i != -1) {
                        // The account is marked modified at most once per request, at the first
                        // underscore parameter other than strings[90] and strings[92]; treeEmpty
                        // only records that this has happened.
                        if (!paramName.equals(strings[90]) && !paramName.equals(strings[92]) && !treeEmpty) {
                            getUserMgr().markModified();
                            treeEmpty = true;
                        }
                        String category = paramName.substring(0, i);
                        String key = paramName.substring(i + 1);
                        String value = getParam(paramName, false);
                        if (value == null) {
                            HandlerServlet.appContext.callService(strings[93], strings[87], getUserKey(), category, key);
                            if (dbg != 0)
                                applySetting(category, key, value);
                        } else {
                            applySetting(category, key, value);
                        }
                    }
                    if (dbg != 0)
                        break;
                }
            }
            setStatusKey(strings[38]);
            if (getParam(strings[89], false) != null) {
                setView(strings[86]);
                if (dbg == 0)
                    return;
            }
            HandlerServlet.appContext.flush();
            refreshSession();
        }

        /**
         * Adds value to map under key, replacing an earlier value for the same key. A
         * case-insensitive match of strings[47] is stored as strings[46], and any casing of
         * strings[48] is stored as strings[48] itself.
         */
        private void putMapping(HashMap<String, String> map, String key, String value) {
            if (value.equalsIgnoreCase(strings[47]))
                value = strings[46];
            if (value.equalsIgnoreCase(strings[48]))
                value = strings[48];
            map.put(key, value);
        }

        /**
         * Collects preference changes from three parameter prefixes into one map and one list of
         * keys to clear, then sends both in a single call to service strings[169] with
         * strings[172]. Names ending in strings[91] are skipped. Stored properties under prefix
         * strings[166] are written at once, each in its own call, outside that batch.
         */
        private void saveSettings() throws Exception {
            int dbg = HandlerServlet.debugFlag;
            HashMap<String, String> map = new HashMap<>();
            ArrayList<String> clearMap = new ArrayList<>();
            Enumeration e = this.request.getParameterNames();
            while (e.hasMoreElements()) {
                String paramName = (String) e.nextElement();
                if (!paramName.endsWith(strings[91]) || dbg != 0) {
                    prefixBlock: {
                        // Prefix strings[168] (four characters cut off): the value is trimmed, an
                        // empty result is ignored, strings[174] puts the key on the clear list,
                        // strings[167] stores an empty string, and anything else goes through
                        // putMapping.
                        if (paramName.startsWith(strings[168])) {
                            String key = paramName.substring(4);
                            String value = getParam(paramName, false);
                            if (value != null) {
                                value = value.trim();
                                if (value.length() > 0) {
                                    if (value.equals(strings[174])) {
                                        clearMap.add(key);
                                    } else {
                                        if (value.equals(strings[167]))
                                            value = "";
                                        putMapping(map, key, value);
                                    }
                                }
                            }
                            if (dbg == 0)
                                break prefixBlock;
                        }
                        // Prefix strings[171] (eight characters cut off): the key is always
                        // cleared first, then the '~'-separated items are stored as numbered keys
                        // from 1, so key with value x~y gives key.1 = x and key.2 = y.
                        if (paramName.startsWith(strings[171])) {
                            String key = paramName.substring(8);
                            clearMap.add(key);
                            String value = getParam(paramName, false);
                            if (value != null) {
                                List<String> arr = StringUtils.splitByChar(value, '~');
                                int idx = 1;
                                for (String item : arr) {
                                    putMapping(map, key + '.' + idx, item);
                                    idx++;
                                    if (dbg != 0)
                                        break;
                                }
                            }
                            if (dbg == 0)
                                break prefixBlock;
                        }
                        // Prefix strings[166] (seven characters cut off) is allowed only for
                        // system accounts. For any other account the exception comes before the
                        // batch call, so nothing collected so far in this request is saved.
                        if (paramName.startsWith(strings[166])) {
                            UserAccount ua = getUserMgr();
                            if (!ua.isSystemAccount())
                                throw new FreedomOperationNotAuthorizedException(strings[69] + ua.getQualifiedName() + strings[170]);
                            String key = paramName.substring(7);
                            String value = getParam(paramName, false);
                            if (value != null) {
                                value = value.trim();
                                StoredPropertyService.instance.setStoredProperty(key, value);
                            }
                        }
                    }
                    if (dbg != 0)
                        break;
                }
            }
            // With strings[89] posted the view is strings[42] and the session is not rebuilt;
            // otherwise refreshSession rebuilds it with the new values.
            HandlerServlet.appContext.callService(strings[169], strings[172], getUserKey(), map, clearMap);
            setStatusKey(strings[173]);
            if (getParam(strings[89], false) != null) {
                setView(strings[42]);
                if (dbg == 0)
                    return;
            }
            refreshSession();
        }

        /**
         * Shows the view named by the required target parameter. For target strings[212], a
         * session value under strings[211], such as the notice authenticate stores, is passed to
         * applyLocale and then removed.
         */
        private void changeLanguage() throws Exception {
            String trg = getParam(strings[181]);
            boolean secureCheckRequired = (FolderHandler.secureCheckEnabled && this.request.getScheme().toLowerCase().equals(strings[210]));
            if (secureCheckRequired)
                com.welrelor.freedom.context2.RuntimeState.checkedEighth(9);
            if (trg.equals(strings[212])) {
                String url = (String) getSessionValue(strings[211], false);
                if (url != null) {
                    applyLocale(url);
                    removeSessionValue(strings[211]);
                }
            }
            setView("" + trg);
        }

        /**
         * The old password must match, and both new-password fields must be equal, before the
         * service strings[109] call strings[106] changes it. Only after that call returns are the
         * key's password and the session hash updated, and the session is rebuilt.
         */
        private void changePassword() throws Exception {
            String oldPass = getParam(strings[65]);
            UserAccount user = getUserMgr();
            boolean valid = user.checkPassword(oldPass);
            if (!valid)
                throw new FreedomSecurityException(strings[108], strings[100] + user.getQualifiedName() + strings[102]);
            String newPass = getParam(strings[107]);
            String newPass2 = getParam(strings[110]);
            if (!newPass.equals(newPass2))
                throw new FreedomException(strings[103]);
            UserKey uk = getUserKey();
            HandlerServlet.appContext.callService(strings[109], strings[106], uk, newPass);
            uk.password = newPass;
            getSession().setAttribute(strings[105], UserAccount.hashPassword(newPass));
            setStatusKey(strings[104]);
            refreshSession();
        }

        /**
         * Works without a logged-in session: the account is found from posted user and domain
         * names, the old password is checked, the two new values must match, and the request is
         * forwarded to strings[197] after the change.
         */
        private void resetPassword() throws Exception {
            String userName = getParam(strings[148]);
            String domainName = getParam(strings[198]);
            String oldPass = getParam(strings[65]);
            UserAccount user = FolderHandler.authManager.getUserInDomain(userName, FolderHandler.authManager.lookupCommunityId(domainName));
            boolean valid = user.checkPassword(oldPass);
            if (!valid)
                throw new FreedomSecurityException(strings[108], strings[100] + user.getQualifiedName() + strings[102]);
            String newPass = getParam(strings[107]);
            String newPass2 = getParam(strings[110]);
            if (!newPass.equals(newPass2))
                throw new FreedomException(strings[103]);
            HandlerServlet.appContext.callService(strings[109], strings[106], user.getUserKey(), newPass);
            FolderHandler.this.getServletContext().getRequestDispatcher(strings[197]).forward(this.request, this.response);
        }

        /**
         * Restricted to system accounts; puts both the current license info and the stored license
         * info into the request for the page that follows.
         */
        private void loadLicenseInfo() throws Exception {
            UserKey uk = getUserKey();
            UserAccount user = FolderHandler.authManager.getUser(uk);
            if (!user.isSystemAccount())
                throw new FreedomOperationNotAuthorizedException(strings[69] + user.getQualifiedName() + strings[68]);
            LicenseInfo licInf = LicenseChecker.getLicenseInfo();
            LicenseInfo storedInfo = LicenseChecker.getStoredLicenseInfo();
            this.request.setAttribute(strings[71], licInf);
            this.request.setAttribute(strings[70], storedInfo);
        }

        private void showLicense() throws Exception {
            loadLicenseInfo();
            setView(strings[96]);
        }

        /**
         * Passes the posted strings[110] value, with true, to
         * DatabaseManager.applyEncryptedSettings; in a cluster the status strings[165] is set, and
         * the license page is shown either way.
         */
        private void restoreDefaults() throws Exception {
            DatabaseManager.applyEncryptedSettings(getParam(strings[110]), true);
            if (HandlerServlet.appContext.isClustered())
                setStatusKey(strings[165]);
            showLicense();
        }

        /**
         * Sends the bytes from DatabaseManager.readEncryptedCache as a download. The content
         * length is set from the array before any byte is written, and the file name is a
         * configured base name, an underscore and the current time in format strings[114]. The
         * copy uses a 512-byte buffer.
         */
        private void downloadSecurityReport() throws Exception {
            byte[] data = DatabaseManager.readEncryptedCache();
            int dataLen = data.length;
            this.response.setContentLength(dataLen);
            this.response.setContentType(strings[112]);
            String fname = HandlerServlet.appContext.getTypedProperties().getSection(strings[111]).getString(strings[115]);
            SimpleDateFormat sdf = new SimpleDateFormat(strings[114]);
            fname = fname + '_' + sdf.format(new Date());
            this.response.setHeader(strings[113], strings[116] + fname + '"');
            InputStream is = new ByteArrayInputStream(data);
            ServletOutputStream os = this.response.getOutputStream();
            StreamCopier copier = new StreamCopier(512);
            copier.copyBuffered(is, os);
            is.close();
        }

        private void showAbout() throws Exception {
            loadLicenseInfo();
            setView(strings[156]);
        }

        private void showHelp() throws Exception {
            loadLicenseInfo();
            setView(strings[5]);
        }

        /**
         * Accepts one file part whose name is exactly strings[160] and writes it into the
         * directory of the configuration file. An existing file of that name is first renamed to
         * the first free name fileName + strings[161] + n, counting from 1. The new file must hold
         * a host name and must not declare a nonzero strings[163] value below the available user
         * count; it is then forwarded to registration with code type strings[56].
         */
        private void uploadFile() throws Exception {
            int dbg = HandlerServlet.debugFlag;
            int uploadLimit = FolderHandler.this.getUploadLimit();
            boolean fileFound = false;
            com.multipart.MultipartParser multipartReader = null;
            try {
                multipartReader = new com.multipart.MultipartParser(this.request, uploadLimit);
            } catch (IOException ioex) {
                // The exception built by handleUploadError for a parser failure is thrown in place
                // of the IOException.
                throw handleUploadError(ioex);
            }
            com.multipart.Part part;
            while ((part = multipartReader.readNextPart()) != null) {
                if (!part.isFile())
                    continue;
                com.multipart.FilePart easyPart = (com.multipart.FilePart) part;
                String fileName = easyPart.getFileName();
                if (fileName != null) {
                    OutputStream fileStream = null;
                    if (!fileName.equals(strings[160]))
                        throw new FreedomException(strings[157]);
                    String configPath = com.welrelor.freedom.context2.FreedomServlet.getConfigPath();
                    File configFile = new File(configPath);
                    File configDir = configFile.getParentFile();
                    if (!configDir.canWrite())
                        throw new FreedomException(strings[162] + configDir.getAbsolutePath());
                    File certFile = new File(configDir, fileName);
                    if (certFile.exists()) {
                        // If names ending in 1 and 2 already exist, the current file is renamed to
                        // the name ending in 3.
                        int version = 1;
                        // move the existing file aside under the first free numbered name
                        while (true) {
                            File backupFile = new File(configDir, fileName + strings[161] + version);
                            if (backupFile.exists() || dbg != 0) {
                                version++;
                                if (dbg == 0)
                                    continue;
                            }
                            FileUtils.renameWithRetry(certFile, backupFile);
                            break;
                        }
                    }
                    try {
                        fileStream = new FileOutputStream(certFile);
                        easyPart.writeTo(fileStream);
                        fileStream.close();
                        fileStream = null;
                        // The file just written is read back as properties; a nonzero strings[163]
                        // below LicenseChecker.getAvailableUsers() deletes it and reports both
                        // numbers.
                        FileProperties fileProps = new FileProperties(certFile.getAbsolutePath());
                        int minSize = fileProps.getIntDefault(strings[163], 0);
                        if (minSize != 0) {
                            int free = LicenseChecker.getAvailableUsers();
                            if (minSize < free) {
                                certFile.delete();
                                throw new FreedomException(strings[164], new Object[]{
                                        new Integer(free),
                                        new Integer(minSize)
                                });
                            }
                        }
                        String hostName = fileProps.getStringChecked(strings[115], false);
                        if (hostName == null) {
                            throw new FreedomException(strings[158]);
                        }
                        this.request.setAttribute(strings[148], hostName);
                        this.request.setAttribute(strings[65], FolderHandler.registrationPassword);
                        this.request.setAttribute(strings[63], strings[56]);
                        FolderHandler.this.getServletContext().getRequestDispatcher(FolderHandler.registrationPage).forward(this.request, this.response);
                        fileFound = true;
                    } catch (Exception untEx) {
                        if (fileStream != null)
                            fileStream.close();
                        certFile.delete();
                        throw untEx;
                    }
                }
                if (dbg != 0)
                    break;
            }
            // A request without a matching file part fails with strings[159]; temporary files are
            // cleaned up only after a successful upload.
            if (!fileFound)
                throw new FreedomException(strings[159]);
            FileSystemService.instance.cleanupTempFiles();
        }

        /**
         * Same flow as uploadFile, with its own name and messages strings[272], strings[274] and
         * strings[273], a limit compared against LicenseChecker.getSynchAnchorCount() and code
         * type strings[64]. A parser failure is handled here by draining the body and reporting
         * the size in kilobytes; no temporary-file cleanup follows.
         */
        private void uploadFileLegacy() throws Exception {
            int dbg = HandlerServlet.debugFlag;
            int uploadLimit = FolderHandler.this.getUploadLimit();
            boolean fileFound = false;
            com.multipart.MultipartParser multipartReader = null;
            try {
                multipartReader = new com.multipart.MultipartParser(this.request, uploadLimit);
            } catch (IOException ioex) {
                // consume the rejected body up to a bound before reporting
                byte[] buffer = new byte[4096];
                int bytesRead = 0;
                int totalCount = 0;
                InputStream is = this.request.getInputStream();
                // Reading stops at end of stream or once the count reaches five times the upload
                // limit, so with a limit of 1000 bytes it stops after 5000 or more bytes have been
                // read.
                while ((bytesRead = is.read(buffer)) != -1 && totalCount < uploadLimit * 5) {
                    totalCount += bytesRead;
                    if (dbg != 0)
                        break;
                }
                if (ioex instanceof com.multipart.SizeLimitExceededException) {
                    com.multipart.SizeLimitExceededException slex = (com.multipart.SizeLimitExceededException) ioex;
                    // Sizes are shown in kilobytes by integer division: 2,621,440 bytes reports as
                    // 2560.
                    throw new FreedomException(strings[266], new Object[]{
                            new Integer(slex.getActualSize() / 1024),
                            new Integer(slex.getMaxSize() / 1024)
                    });
                }
                throw new FreedomException(ioex);
            }
            com.multipart.Part part;
            while ((part = multipartReader.readNextPart()) != null) {
                if (!part.isFile())
                    continue;
                com.multipart.FilePart easyPart = (com.multipart.FilePart) part;
                String fileName = easyPart.getFileName();
                if (fileName != null) {
                    OutputStream fileStream = null;
                    if (!fileName.equals(strings[272]))
                        throw new FreedomException(strings[274]);
                    String configPath = com.welrelor.freedom.context2.FreedomServlet.getConfigPath();
                    File configFile = new File(configPath);
                    File configDir = configFile.getParentFile();
                    if (!configDir.canWrite())
                        throw new FreedomException(strings[162] + configDir.getAbsolutePath());
                    File certFile = new File(configDir, fileName);
                    if (certFile.exists()) {
                        int version = 1;
                        while (true) {
                            File backupFile = new File(configDir, fileName + strings[161] + version);
                            if (backupFile.exists() || dbg != 0) {
                                version++;
                                if (dbg == 0)
                                    continue;
                            }
                            FileUtils.renameWithRetry(certFile, backupFile);
                            break;
                        }
                    }
                    try {
                        fileStream = new FileOutputStream(certFile);
                        easyPart.writeTo(fileStream);
                        fileStream.close();
                        fileStream = null;
                        FileProperties fileProps = new FileProperties(certFile.getAbsolutePath());
                        int minSize = fileProps.getIntDefault(strings[163], 0);
                        if (minSize != 0) {
                            int free = LicenseChecker.getSynchAnchorCount();
                            if (minSize < free) {
                                certFile.delete();
                                throw new FreedomException(strings[273], new Object[]{
                                        new Integer(free),
                                        new Integer(minSize)
                                });
                            }
                        }
                        String hostName = fileProps.getStringChecked(strings[115], false);
                        if (hostName == null) {
                            throw new FreedomException(strings[158]);
                        }
                        this.request.setAttribute(strings[148], hostName);
                        this.request.setAttribute(strings[65], FolderHandler.registrationPassword);
                        this.request.setAttribute(strings[63], strings[64]);
                        FolderHandler.this.getServletContext().getRequestDispatcher(FolderHandler.registrationPage).forward(this.request, this.response);
                        fileFound = true;
                    } catch (Exception untEx) {
                        if (fileStream != null)
                            fileStream.close();
                        certFile.delete();
                        throw untEx;
                    }
                }
                if (dbg != 0)
                    break;
            }
            if (!fileFound)
                throw new FreedomException(strings[159]);
        }

        /**
         * Restricted to the system user name. Saves the first uploaded file with one of the two
         * accepted extensions into a subdirectory strings[271] of the temporary directory, named
         * from strings[267], the account's domain id in hex and the extension, so domain 26 gives
         * a name containing 1a. The file with the other accepted extension is deleted first, so
         * one file per domain remains.
         */
        private void uploadAttachment() throws Exception {
            int dbg = HandlerServlet.debugFlag;
            UserAccount mgr = getUserMgr();
            if (!mgr.isSystemUserName())
                throw new FreedomSecurityException(strings[4], strings[100] + getUserMgr().getQualifiedName() + strings[269]);
            int uploadLimit = FolderHandler.this.getUploadLimit();
            boolean fileFound = false;
            com.multipart.MultipartParser multipartReader = null;
            String statusKey = null;
            try {
                multipartReader = new com.multipart.MultipartParser(this.request, uploadLimit);
            } catch (IOException ioex) {
                byte[] buffer = new byte[4096];
                int bytesRead = 0;
                int totalCount = 0;
                InputStream is = this.request.getInputStream();
                while ((bytesRead = is.read(buffer)) != -1 && totalCount < uploadLimit * 5) {
                    totalCount += bytesRead;
                    if (dbg != 0)
                        break;
                }
                if (ioex instanceof com.multipart.SizeLimitExceededException) {
                    com.multipart.SizeLimitExceededException slex = (com.multipart.SizeLimitExceededException) ioex;
                    throw new FreedomException(strings[266], new Object[]{
                            new Integer(slex.getActualSize() / 1024),
                            new Integer(slex.getMaxSize() / 1024)
                    });
                }
                throw new FreedomException(ioex);
            }
            com.multipart.Part part;
            // The loop ends after the first saved file; later parts are not read.
            while ((part = multipartReader.readNextPart()) != null && !fileFound) {
                if (!part.isFile())
                    continue;
                com.multipart.FilePart easyPart = (com.multipart.FilePart) part;
                String fileName = easyPart.getFileName();
                if (fileName != null) {
                    OutputStream fileStream = null;
                    File tmpDir = HandlerServlet.appContext.getTempDirectory();
                    if (!tmpDir.canWrite())
                        throw new FreedomException(strings[162] + tmpDir.getAbsolutePath());
                    File attachDir = new File(tmpDir, strings[271]);
                    // mkdir's result is not checked; an existing directory is used as it is.
                    attachDir.mkdir();
                    String ext = CommonUtil.extractFileExtension(fileName).toLowerCase();
                    if (!ext.equals(strings[265]) && !ext.equals(strings[268]))
                        throw new FreedomException(strings[270]);
                    String fileName2 = strings[267] + Long.toHexString(getUserMgr().getDomainId()) + '.';
                    fileName = fileName2 + ext;
                    String otherFile;
                    // the file with the other accepted extension is replaced
                    otherFileBlock: {
                        if (ext.equals(strings[265])) {
                            otherFile = fileName2 + strings[268];
                            if (dbg == 0)
                                break otherFileBlock;
                        }
                        otherFile = fileName2 + strings[265];
                    }
                    File oldFile = new File(attachDir, otherFile);
                    oldFile.delete();
                    File certFile = new File(attachDir, fileName);
                    try {
                        fileStream = new FileOutputStream(certFile);
                        easyPart.writeTo(fileStream);
                        fileStream.close();
                        fileStream = null;
                        fileFound = true;
                    } catch (Exception untEx) {
                        certFile.delete();
                        throw untEx;
                    } finally {
                        if (fileStream != null)
                            fileStream.close();
                    }
                }
                if (dbg != 0)
                    break;
            }
            if (!fileFound)
                throw new FreedomException(strings[159]);
            // statusKey is not set anywhere above, so the status is always strings[38].
            if (statusKey == null)
                statusKey = strings[38];
            setStatusKey(statusKey);
            if (getParam(strings[89], false) != null) {
                setView(strings[86]);
                if (dbg == 0)
                    return;
            }
            refreshSession();
        }

        /**
         * Fetches notifications since the time stored under strings[13] and applies them to the
         * session trees: message board counts, new-mail counts per folder, and a new time for the
         * next request. If any message board item had unread topics or the mail info reports new
         * mail, the request attribute strings[50] is set to true.
         */
        private void refreshNotifications() throws Exception {
            int dbg = HandlerServlet.debugFlag;
            UserKey uk = getUserKey();
            Long lastTime = (Long) getSessionObject(strings[13]);
            NotificationInfo[] notInfos = (NotificationInfo[]) HandlerServlet.appContext.callService(strings[49], strings[52], uk, lastTime);
            boolean forwardToTop = false;
            for (int i = 0; i < notInfos.length; i++) {
                infoBlock: {
                    if (notInfos[i] instanceof NotificationMBInfoArray) {
                        NotificationMBInfo[] infos = ((NotificationMBInfoArray) notInfos[i]).getInfos();
                        // Only the first message board item with a nonzero unread count updates
                        // its datum, because forwardToTop then ends the inner loop; items before
                        // it with zero unread leave their datums unchanged.
                        for (int j = 0; j < infos.length && !forwardToTop; j++) {
                            NotificationMBInfo info = infos[j];
                            MessageBoardDatum datum = (MessageBoardDatum) getDatum(info.getDatumId(), 2);
                            if (info.getNumUnread() != 0) {
                                datum.setNumTopics(info.getTotal());
                                datum.setNumUnreadTopics(info.getNumUnread());
                                forwardToTop = true;
                            }
                            if (dbg != 0)
                                break;
                        }
                        if (dbg == 0)
                            break infoBlock;
                    }
                    if (notInfos[i] instanceof NotificationMailInfo) {
                        NotificationMailInfo info = (NotificationMailInfo) notInfos[i];
                        for (NotificationMailInfo.Entry entry : (Collection<NotificationMailInfo.Entry>) info.getEntries()) {
                            // Mail entries whose folder findDatum does not find are skipped.
                            MailFolderDatum mfd = (MailFolderDatum) findDatum(entry.idFolder, 0);
                            if (mfd != null)
                                mfd.setNewMails(entry.numUnreadMails);
                            if (dbg != 0)
                                break;
                        }
                        if (info.getHasNew())
                            forwardToTop = true;
                        if (dbg == 0)
                            break infoBlock;
                    }
                    if (notInfos[i] instanceof NotificationInfoTime) {
                        long newTime = ((NotificationInfoTime) notInfos[i]).getTime();
                        setSessionValue(strings[13], new Long(newTime));
                    }
                }
                if (dbg != 0)
                    break;
            }
            // Datums are marked changed on every call, whether or not any count was updated.
            markDatumsChanged();
            if (forwardToTop)
                this.request.setAttribute(strings[50], Boolean.TRUE);
            setView(strings[51]);
        }

        /**
         * Accepts a code of exactly seven characters whose seventh character equals
         * Checksum.computeCheckDigit of the sum of the first six character codes; for AAAAAA
         * followed by the check character the sum is 6 × 65 = 390. The type must be strings[56] or
         * strings[64], the two code types the registration forwards set under strings[63]; the
         * code is then stored through service strings[60] and the request forwarded to
         * strings[58].
         */
        private void verifyCaptcha() throws Exception {
            int dbg = HandlerServlet.debugFlag;
            boolean isCodeOk = false;
            String code = getParam(strings[65]);
            String type = getParam(strings[63]);
            if (code != null && code.length() == 7) {
                int sum = 0;
                for (int i = 0; i < 6; i++) {
                    int ch = code.charAt(i);
                    sum += ch;
                    if (dbg != 0)
                        break;
                }
                int check = Checksum.computeCheckDigit(sum);
                if (check == code.charAt(6)) {
                    String htmlKey = null;
                    if (type.equals(strings[56])) {
                        htmlKey = strings[62];
                    } else if (type.equals(strings[64])) {
                        htmlKey = strings[59];
                    }
                    if (htmlKey != null) {
                        HandlerServlet.appContext.callService(strings[60], strings[57], htmlKey, code);
                        isCodeOk = true;
                    }
                }
            }
            if (!isCodeOk)
                throw new Exception(strings[61]);
            FolderHandler.this.getServletContext().getRequestDispatcher(strings[58]).forward(this.request, this.response);
        }

        /**
         * The view name itself carries the count: for the system user name it is strings[264], the
         * count from call strings[260] and strings[259]; for others strings[262], the count from
         * strings[263] and strings[259].
         */
        private void showUnreadCount() throws Exception {
            UserKey uk = getUserKey();
            int count = 0;
            UserAccount ua = getUserMgr();
            if (ua.isSystemUserName()) {
                count = (Integer) HandlerServlet.appContext.callService(strings[261], strings[260], uk);
                setView(strings[264] + count + strings[259]);
                if (HandlerServlet.debugFlag == 0)
                    return;
            }
            count = (Integer) HandlerServlet.appContext.callService(strings[261], strings[263], uk);
            setView(strings[262] + count + strings[259]);
        }

        /**
         * Fills a ServerInfoHolder from the domain name, the ports and host reported by service
         * strings[12] and the user name. When the service gives no host, the request's server name
         * is used. The extra field comes from a service call given the key, domain name, host and
         * the session's password hash.
         */
        private void showServerInfo() throws Exception {
            ServerInfoHolder si = new ServerInfoHolder();
            UserAccount mgr = getUserMgr();
            si.serverName = mgr.getDomain().getName();
            si.port = (Integer) HandlerServlet.appContext.callService(strings[12], strings[153]);
            si.securePort = (Integer) HandlerServlet.appContext.callService(strings[12], strings[149]);
            si.protocol = strings[152];
            si.host = (String) HandlerServlet.appContext.callService(strings[12], strings[151]);
            if (si.host == null)
                si.host = this.request.getServerName();
            si.user = getUserMgr().getUserName();
            si.extra = (String) HandlerServlet.appContext.callService(strings[12], strings[155], getUserKey(), si.serverName, si.host, (String) getSessionObject(strings[105]));
            this.request.setAttribute(strings[154], si);
            setView(strings[150]);
        }

        /**
         * Adds the posted address through service strings[12] call strings[55] and returns to view
         * strings[42].
         */
        private void addTrustedSender() throws Exception {
            String address = getParam(strings[54]);
            HandlerServlet.appContext.callService(strings[12], strings[55], getUserKey(), address);
            setStatusKey(strings[53]);
            setView(strings[42]);
        }

        /**
         * Removes the posted address through call strings[66] of the same service and returns to
         * view strings[42].
         */
        private void virusScanAddressRemove() throws Exception {
            String trustedAddress = getParam(strings[54]);
            HandlerServlet.appContext.callService(strings[12], strings[66], getUserKey(), trustedAddress);
            setStatusKey(strings[67]);
            setView(strings[42]);
        }

        /**
         * Puts the stored scan preferences for the current key into the request for view
         * strings[94].
         */
        private void showVirusScanSettings() throws Exception {
            VirusScanPreferences vsp = VirusScanService.getInstance().getScanPreferences(getUserKey());
            this.request.setAttribute(strings[95], vsp);
            setView(strings[94]);
        }

        /**
         * The command is kept only when the enabled flag is set, so a disabled scan stores a null
         * command; a kept path has strings[41] replaced by strings[37]. Response type, success
         * code and delay are required integer parameters.
         */
        private void saveVirusScanSettings() throws Exception {
            boolean wasEnabled = getBoolParam(strings[40]);
            String scriptPath = null;
            if (wasEnabled) {
                scriptPath = getParam(strings[39]);
                if (scriptPath != null)
                    scriptPath = StringUtils.replaceAll2(scriptPath, strings[41], strings[37]);
            }
            int responseType = getIntParam(strings[36]);
            int successCode = getIntParam(strings[43]);
            int delay = getIntParam(strings[44]);
            boolean quoteParam = getBoolParam(strings[45]);
            VirusScanPreferences vsp = new VirusScanPreferences();
            vsp.setCommand(scriptPath);
            vsp.setResponseType(responseType);
            vsp.setSuccessCode(successCode);
            vsp.setDelay(delay);
            vsp.setUseQuotes(quoteParam);
            VirusScanService.getInstance().setScanPreferences(getUserKey(), vsp);
            setStatusKey(strings[38]);
            setView(strings[42]);
        }

        /**
         * The temporary path is optional but must differ from the base path. Success notification
         * is always on, and keepOld comes from a required integer parameter.
         */
        private void runBackup() throws Exception {
            BackupOptions options = new BackupOptions();
            options.backupEmbeddedDb = getBoolParam(strings[85]);
            options.backupMailqueues = getBoolParam(strings[74]);
            options.backupConfigurationFiles = getBoolParam(strings[73]);
            options.backupUserFolders = getBoolParam(strings[82]);
            options.backupUserMail = getBoolParam(strings[79]);
            options.backupCalendars = getBoolParam(strings[81]);
            options.backupContacts = getBoolParam(strings[77]);
            options.basePath = getParam(strings[78]);
            options.tmpPath = getParam(strings[76], false);
            if (options.tmpPath != null && options.tmpPath.equals(options.basePath))
                throw new FreedomException(strings[83]);
            options.keepOld = getIntParam(strings[84]);
            options.notifyOnSuccess = true;
            HandlerServlet.appContext.callService(strings[75], strings[80], getUserKey(), options);
            setStatusKey(strings[72]);
            setView(strings[42]);
        }

        /**
         * Restricted to system accounts and to a clustered context; the node list goes to the
         * request for view strings[101].
         */
        private void showClusterNodes() throws Exception {
            UserAccount ua = getUserMgr();
            if (!ua.isSystemAccount())
                throw new FreedomSecurityException(strings[4], strings[100] + ua.getQualifiedName() + strings[99]);
            if (!HandlerServlet.appContext.isClustered())
                throw new FreedomException(strings[98]);
            ClusterNodeInfo[] nodes = HandlerServlet.appContext.getClusterNodes();
            this.request.setAttribute(strings[97], nodes);
            setView(strings[101]);
        }

        /**
         * Invalidates the sessions whose HttpSessionInfo id is among the posted ids. A caller that
         * is not a system account may only name sessions of its own domain. Matching runs over a
         * snapshot in a first pass and invalidation in a second, so a domain mismatch anywhere
         * throws before any session is invalidated.
         */
        protected void logoutOtherSessions() throws Exception {
            int dbg = HandlerServlet.debugFlag;
            String[] ids = getParamValues(true);
            UserAccount ua = getUserMgr();
            if (!ua.isSystemUserName())
                throw new FreedomSecurityException(strings[4], strings[100] + ua.getQualifiedName() + strings[215]);
            boolean isSysAccount = getUserMgr().isSystemAccount();
            long domainId = getUserMgr().getDomainId();
            ArrayList<HttpSession> toLogout = new ArrayList<>();
            Iterator iterator = SessionManager.getInstance().snapshotIterator();
            while (iterator.hasNext()) {
                HttpSession session = (HttpSession) iterator.next();
                HttpSessionInfo info = (HttpSessionInfo) session.getAttribute(strings[214]);
                if (info != null) {
                    String id = info.getId();
                    for (int i = 0; i < ids.length; i++) {
                        if (id.equals(ids[i])) {
                            if (!isSysAccount &&
                                    domainId != info.domainid)
                                throw new FreedomSecurityException(strings[4], strings[100] + ua.getQualifiedName() + strings[215]);
                            toLogout.add(session);
                        }
                        if (dbg != 0)
                            break;
                    }
                }
                if (dbg != 0)
                    break;
            }
            Iterator<HttpSession> it2 = toLogout.iterator();
            while (it2.hasNext()) {
                it2.next().invalidate();
                if (dbg != 0)
                    break;
            }
            setCount(strings[213], toLogout.size());
            setView(strings[216]);
        }

        /**
         * Accepts a ticket only when the directory setting is on and the client address is
         * allowed, then stores it in loginThrottle with 1L and 600000L and writes strings[1] as
         * the response body. handleLogin on another node calls this action before redirecting the
         * browser here.
         */
        protected void sendLoginTicket() throws Exception {
            boolean isOk = DirectoryConfig.getInstance().getLdap();
            if (!isOk)
                throw new FreedomSecurityException(strings[4], strings[2]);
            isOk = DirectoryConfig.getInstance().isAllowed(getClientAddress());
            if (!isOk)
                throw new FreedomSecurityException(strings[4], strings[0] + getClientAddress());
            String ticket = getParam(strings[3]);
            FolderHandler.loginThrottle.put(ticket, ticket, 1L, 600000L);
            this.response.getWriter().write(strings[1]);
        }

        private void createSecurityReport() throws Exception {
            UserAccount user = getUserMgr();
            String reportName = HandlerServlet.appContext.getFileStore().createTempFile(user);
            OutputStream os = HandlerServlet.appContext.getFileStore().openOutput(user, reportName);
            // A domain parameter of 0 means the caller's own domain.
            long domainId = getDomainParam(strings[119], false);
            if (domainId == 0L)
                domainId = user.getDomainId();
            UserKey uk = getUserKey();
            // The report is written to a temporary file in the file store; the stream is closed
            // before the download info points the browser at it.
            SecurityReportService.instance.createSecurityReport(uk, domainId, os);
            os.close();
            String svName = StringUtils.replaceAll2(FolderHandler.authManager.getCommunityName(domainId), "", "");
            setDownloadInfo(strings[118], reportName, svName + strings[117]);
        }

        /**
         * Tries the action names in a fixed order and runs the first method whose name matches;
         * with debugFlag zero it returns right after. A name that matches none throws
         * LocalizedException with code 1 and the action.
         */
        @Override
        protected void dispatch(String action) throws Exception {
            int dbg = HandlerServlet.debugFlag;
            if (action.equals(strings[132])) {
                uploadAttachment();
                if (dbg == 0)
                    return;
            }
            if (action.equals(strings[120])) {
                handleLogin();
                if (dbg == 0)
                    return;
            }
            if (action.equals(strings[122])) {
                sendLoginTicket();
                if (dbg == 0)
                    return;
            }
            if (action.equals(strings[124])) {
                resetPassword();
                if (dbg == 0)
                    return;
            }
            if (action.equals(strings[140])) {
                logout();
                if (dbg == 0)
                    return;
            }
            if (action.equals(strings[135])) {
                refreshSession();
                if (dbg == 0)
                    return;
            }
            if (action.equals(strings[129])) {
                switchUser();
                if (dbg == 0)
                    return;
            }
            if (action.equals(strings[123])) {
                showLoginPage();
                if (dbg == 0)
                    return;
            }
            if (action.equals(strings[145])) {
                applySettings();
                if (dbg == 0)
                    return;
            }
            if (action.equals(strings[147])) {
                changeLanguage();
                if (dbg == 0)
                    return;
            }
            if (action.equals(strings[139])) {
                saveSettings();
                if (dbg == 0)
                    return;
            }
            if (action.equals(strings[137])) {
                runBackup();
                if (dbg == 0)
                    return;
            }
            if (action.equals(strings[136])) {
                changePassword();
                if (dbg == 0)
                    return;
            }
            if (action.equals(strings[128])) {
                refreshNotifications();
                if (dbg == 0)
                    return;
            }
            if (action.equals(strings[138])) {
                showUnreadCount();
                if (dbg == 0)
                    return;
            }
            if (action.equals(strings[143])) {
                showServerInfo();
                if (dbg == 0)
                    return;
            }
            if (action.equals(strings[130])) {
                addTrustedSender();
                if (dbg == 0)
                    return;
            }
            if (action.equals(strings[141])) {
                virusScanAddressRemove();
                if (dbg == 0)
                    return;
            }
            if (action.equals(strings[131])) {
                saveVirusScanSettings();
                if (dbg == 0)
                    return;
            }
            if (action.equals(strings[133])) {
                showVirusScanSettings();
                if (dbg == 0)
                    return;
            }
            if (action.equals(strings[142])) {
                showLicense();
                if (dbg == 0)
                    return;
            }
            if (action.equals(strings[127])) {
                showAbout();
                if (dbg == 0)
                    return;
            }
            if (action.equals(strings[146])) {
                uploadFile();
                if (dbg == 0)
                    return;
            }
            if (action.equals(strings[125])) {
                showHelp();
                if (dbg == 0)
                    return;
            }
            if (action.equals(strings[126])) {
                uploadFileLegacy();
                if (dbg == 0)
                    return;
            }
            if (action.equals(strings[148])) {
                verifyCaptcha();
                if (dbg == 0)
                    return;
            }
            if (action.equals(strings[107])) {
                downloadSecurityReport();
                if (dbg == 0)
                    return;
            }
            if (action.equals(strings[110])) {
                restoreDefaults();
                if (dbg == 0)
                    return;
            }
            if (action.equals(strings[121])) {
                showClusterNodes();
                if (dbg == 0)
                    return;
            }
            if (action.equals(strings[134])) {
                logoutOtherSessions();
                if (dbg == 0)
                    return;
            }
            if (action.equals(strings[144])) {
                createSecurityReport();
                if (dbg == 0)
                    return;
            }
            throw new LocalizedException(1, action);
        }

        /**
         * Returns the characters of in; a one-character input has its character XORed with 0x3B,
         * and longer inputs come back unchanged, leaving the unmasking to xorDecode.
         */
        private static char[] xorEncodeAlt(String in) {
            char[] out = in.toCharArray();
            if (out.length < 2)
                out[0] = (char) (out[0] ^ 0x3B);
            return out;
        }

        // Removes the position-dependent XOR mask from an embedded string.
        private static String xorDecode(char[] blocks) {
            // The array is changed in place. Each character is XORed with a five-character key
            // repeated along the array, so position 7 uses key element 2, and the result is
            // interned so equal texts share one String.
            int len2 = blocks.length;
            char[] buf = blocks;
            for (int i = 0; i < len2; i++) {
                buf[i] = (char) (buf[i] ^ (new char[] { '^', 'm', '+', '~', ';' })[i % 5]);
            }
            return (new String(buf)).intern();
        }
    }

    /**
     * Returns the characters of str; a one-character input has its character XORed with 'B', and
     * longer inputs come back unchanged for decryptString.
     */
    private static char[] decodeString(String str) {
        char[] buf = str.toCharArray();
        if (buf.length < 2)
            buf[0] = (char) (buf[0] ^ 'B');
        return buf;
    }

    // Removes the position-dependent XOR mask from an embedded string.
    private static String decryptString(char[] buf) {
        // The array is changed in place. Position i is XORed with key element i % 5, so position
        // 12 uses element 2, and the result is interned.
        int len2 = buf.length;
        char[] key = buf;
        for (int i = 0; i < len2; i++) {
            int ki = i % 5;
            char kc = (new char[] { 'j', '#', '/', '\032', 'B' })[ki];
            key[i] = (char) (key[i] ^ kc);
        }
        return (new String(key)).intern();
    }

    /**
     * The base class is initialized first; only then is the static servletName replaced by this
     * servlet's configured name.
     */
    @Override
    public void initialize(ServletConfig config) throws ServletException {
        super.initialize(config);
        servletName = config.getServletName();
    }

    static {
        // Runs once at class load: assigns the text constants, takes the community manager, sets a
        // placeholder servletName that initialize later replaces, creates loginThrottle with 5000L
        // and a masked name, and turns secureCheckEnabled on.
        text25 = decryptString(decodeString(""));
        text49 = decryptString(decodeString(""));
        text09 = decryptString(decodeString(""));
        text23 = decryptString(decodeString(""));
        text13 = decryptString(decodeString(""));
        text35 = decryptString(decodeString(""));
        text27 = decryptString(decodeString(""));
        text46 = decryptString(decodeString(""));
        text53 = decryptString(decodeString(""));
        text55 = decryptString(decodeString(""));
        text44 = decryptString(decodeString(""));
        text37 = decryptString(decodeString(""));
        text64 = decryptString(decodeString(""));
        text52 = decryptString(decodeString(""));
        text65 = decryptString(decodeString(""));
        text54 = decryptString(decodeString(""));
        text05 = decryptString(decodeString(""));
        text16 = decryptString(decodeString(""));
        text15 = decryptString(decodeString(""));
        text33 = decryptString(decodeString(""));
        text39 = decryptString(decodeString(""));
        text36 = decryptString(decodeString(""));
        text40 = decryptString(decodeString(""));
        text58 = decryptString(decodeString(""));
        text57 = decryptString(decodeString(""));
        text28 = decryptString(decodeString(""));
        text07 = decryptString(decodeString(""));
        text22 = decryptString(decodeString(""));
        text19 = decryptString(decodeString(""));
        text20 = decryptString(decodeString(""));
        text34 = decryptString(decodeString(""));
        text43 = decryptString(decodeString(""));
        text60 = decryptString(decodeString(""));
        text11 = decryptString(decodeString(""));
        text08 = decryptString(decodeString(""));
        text26 = decryptString(decodeString(""));
        text56 = decryptString(decodeString(""));
        text12 = decryptString(decodeString(""));
        text45 = decryptString(decodeString(""));
        text02 = decryptString(decodeString(""));
        text31 = decryptString(decodeString(""));
        text29 = decryptString(decodeString(""));
        text62 = decryptString(decodeString(""));
        text14 = decryptString(decodeString(""));
        text38 = decryptString(decodeString(""));
        text47 = decryptString(decodeString(""));
        text42 = decryptString(decodeString(""));
        text10 = decryptString(decodeString(""));
        text18 = decryptString(decodeString(""));
        text04 = decryptString(decodeString(""));
        text32 = decryptString(decodeString(""));
        text24 = decryptString(decodeString(""));
        text50 = decryptString(decodeString(""));
        text21 = decryptString(decodeString(""));
        text01 = decryptString(decodeString(""));
        text51 = decryptString(decodeString(""));
        text41 = decryptString(decodeString(""));
        text63 = decryptString(decodeString(""));
        text17 = decryptString(decodeString(""));
        text06 = decryptString(decodeString(""));
        text03 = decryptString(decodeString(""));
        text48 = decryptString(decodeString(""));
        text30 = decryptString(decodeString(""));
        // The community manager is fetched only after all text constants are assigned, so a
        // failure in DatabaseManager.getHandler() makes class initialization fail.
        authManager = DatabaseManager.getHandler();
        servletName = decryptString(decodeString(""));
        loginThrottle = new Cache(5000L, decryptString(decodeString("")));
        secureCheckEnabled = true;
    }
}
