/*
 * Describes the server's fixed makeup and builds its startup lists. Static members give the
 * supported languages, a fresh map of web module servlets, hard-coded version values, a cached
 * version string read from a classpath resource, and the startup checks. An instance is built with
 * a ServerContext and keeps that context's logger. It supplies the patch lists (early, old,
 * recent), decides from the context's properties which services to start, and creates the default
 * shared resources for an account. Each of those resource actions goes through
 * context.invokeService by service name and method name.
 */
package com.welrelor.freedom.api;

import com.welrelor.freedom.accounts.Community;
import com.welrelor.freedom.accounts.EmbeddedDatabase;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.bootstrap.AuthProvider;
import com.welrelor.freedom.bootstrap.FileSharingService;
import com.welrelor.freedom.bootstrap.FileSystemServiceImpl;
import com.welrelor.freedom.startupcheck.DatabaseFileCheck;
import com.welrelor.freedom.startupcheck.EmbeddedServerCheck;
import com.welrelor.freedom.startupcheck.MessengerPortCheck;
import com.welrelor.freedom.mail.DirectInDaemon;
import com.welrelor.freedom.mail.ExternalPop3Fetcher;
import com.welrelor.freedom.mail.ExternalPop3Parser;
import com.welrelor.freedom.mail.LogCleaner;
import com.welrelor.freedom.mail.MailServerPlugin;
import com.welrelor.freedom.mail.SmtpDaemon;
import com.welrelor.freedom.mail.TempCleanerDaemon;
import com.welrelor.freedom.mail.ThreadDumpDaemon;
import com.welrelor.freedom.mail.TrialUserCleaner;
import com.welrelor.freedom.mail.XmppModule;
import com.welrelor.freedom.model.ContactFolder;
import com.welrelor.freedom.model.FileFolder2;
import com.welrelor.freedom.model.FileNode;
import com.welrelor.freedom.model.MessageBoardCollection;
import com.welrelor.freedom.model.ShareEntry;
import com.welrelor.freedom.model.SharedCalendar;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.freedom.patch.Patch20030621;
import com.welrelor.freedom.patch.Patch20030912;
import com.welrelor.freedom.services.AlertService;
import com.welrelor.freedom.services.AntiSpamService;
import com.welrelor.freedom.services.AttachmentService;
import com.welrelor.freedom.services.BackupService;
import com.welrelor.freedom.services.CalendarService;
import com.welrelor.freedom.services.CommunityService;
import com.welrelor.freedom.services.ConfigurationService;
import com.welrelor.freedom.services.ContactService;
import com.welrelor.freedom.services.EventDispatcher;
import com.welrelor.freedom.services.ExternalPop3Service;
import com.welrelor.freedom.services.MailAliasService;
import com.welrelor.freedom.services.MailRoots;
import com.welrelor.freedom.services.MailService;
import com.welrelor.freedom.services.NotificationService;
import com.welrelor.freedom.services.ServerConstants;
import com.welrelor.freedom.services.ShareService;
import com.welrelor.freedom.services.StoredPropertiesService;
import com.welrelor.freedom.services.TipService;
import com.welrelor.freedom.services.UserPreferenceService;
import com.welrelor.freedom.services.VirusScanner;
import com.welrelor.freedom.services.WhiteListService;
import com.welrelor.freedom.services.XmppService;
import com.welrelor.freedom.support.EncodedStrings;
import com.welrelor.freedom.support.VCardConverter;
import com.welrelor.freedom.web.AttachmentServlet;
import com.welrelor.freedom.web.BaseServlet2;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.freedom.web.CommunityManagerServlet;
import com.welrelor.freedom.web.ContactServlet;
import com.welrelor.freedom.web.FileServlet;
import com.welrelor.freedom.web.HomeServlet;
import com.welrelor.freedom.web.MailServlet2;
import com.welrelor.freedom.web.MessageBoardServlet;
import com.welrelor.freedom.web.SelfRegistrationServlet;
import com.welrelor.freedom.web.WhiteListServlet;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.LeveledLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Vector;

/**
 * Defines the languages, web modules, patches and services of the server.
 */

public final class ServerBootstrap {

    /**
     * Pairs of language code and display name. getLanguages returns this same array, so a caller
     * that changes an entry changes it for every later caller.
     */
    private static String[][] languages =
                {{"zh","Chinese"},{"zh_TW", "Chinese Modern (HK, TW)"},{"cs", "Czech"},{"dk", "Danish"},
                 {"nl", "Dutch"},                                      {"en","English"},    {"fr", "French"},
                 {"de", "German"},                       {"hu","Hungarian"},
                 {"it", "Italian"},{"is", "Icelandic"},{"no","Norwegian"},
                 {"pt", "Portuguese"},{"pt_BR","Portuguese (Brazil)"},
                 {"ru","Russian"},
                 {"es", "Spanish"},
                 {"sv","Swedish"}};

    public static long expiryTime = Long.MAX_VALUE;

    public static String[][] getLanguages() {
        return languages;
    }

    public static long getExpiryTime() {
        return 0;
    }

    /**
     * Logs at level 1 through the process-wide LeveledLogger instance rather than the logger
     * field, since this is a static method and needs no ServerBootstrap instance.
     */
    public static void logStartup() {
        LeveledLogger.getInstance().log(1, "ValnoRel server successfully initialized");
    }

    public static String getLicenseType() {
        return "Free license (some features available only for a trial period)";
    }

    /**
     * The web modules, keyed by their module name.
     */
    public static HashMap getWebModules() {
        // Each call builds a new HashMap and new servlet objects, so two calls never share a
        // servlet instance.
        HashMap result = new HashMap();
        result.put("home",              new HomeServlet());
        result.put("calendar",          new CalendarServlet());
        result.put("contact",           new ContactServlet());
        result.put("file",              new FileServlet());
        result.put("manage",            new BaseServlet2());
        result.put("mail",              new MailServlet2());
        result.put("mboard",            new MessageBoardServlet());
        result.put("usermanager",       new CommunityManagerServlet());
        result.put("attachment",      new AttachmentServlet());
        result.put("selfregister",      new SelfRegistrationServlet());
        result.put("whitelist",         new WhiteListServlet());
        return result;
    }

    /**
     * Returns the major version segment.
     */
    public static int getMajorVersion() {
        return 9;
    }

    /**
     * Returns the minor version segment.
     */
    public static int getMinorVersion() {
        return 12;
    }

    /**
     * Returns the product version.
     */
    public static String getProductVersion() {
        return "0.10.3";
    }

    /**
     * Returns the product build timestamp.
     */
    public static long getBuildTimestamp() {
        return 1056146158732L;
    }

    /**
     * Cache for readVersion. Null means the resource has not been read yet, or was read and
     * yielded no line.
     */
    private static String version;
    
	/**
	 * Reads the version from the first line of /resources/version.txt,
	 * or "undefined" if it cannot be read. The result is cached.
	 */
	public static String readVersion() {
		// Only a non-null first line is kept. If the file is empty, readLine returns null, version
		// stays null, and the next call reads the resource again.
		if (version == null) {
			BufferedReader reader = null; 
			try {
				// PatchRegistry serves only as the class used to resolve the absolute resource
				// name. If the resource is missing, getResourceAsStream gives null and the
				// InputStreamReader constructor throws NullPointerException, which the catch below
				// turns into "undefined".
				InputStream strm = new PatchRegistry().getClass().getResourceAsStream("/resources/version.txt");
				reader = new BufferedReader(new InputStreamReader(strm));
				version = reader.readLine();
			} catch(Throwable th) {
				// Throwable is caught, so errors as well as exceptions end in the "undefined"
				// value instead of leaving the method.
				th.printStackTrace();
				version = "undefined";
			}
			finally {
				// reader is null when the failure came before it was built. A failing close is
				// only printed and leaves the version already read in place.
				if(reader != null) {
					try {
						reader.close();
					}catch(IOException e) {
						e.printStackTrace();
					}
			 	}
			}
		}
		return version;
	}

    /**
     * Returns the database version.
     */
    public static String getDatabaseVersion() {
        return "0.10.7.3";
    }

    /**
     * Both fields are set once by the constructor. The context must not be null, because the
     * constructor calls getLogger on it at once.
     */
    protected LeveledLogger logger;
    protected ServerContext context;


    /**
     * An empty hook in a final class, so calling it has no effect; the same holds for onLogin and
     * onSettingChanged.
     */
    public void onRequest(Community nsc) throws Exception {}

    public void onLogin(String userEmail) throws Exception {}

    /**
     * Creates the shared message boards, calendar, contacts and documents of a group,
     * and the personal calendar and documents folder when "my_calendar" is enabled.
     */
    public void createDefaultResources(UserAccount user) throws Exception {
        // The group block and the my_calendar block are independent. A group account that also has
        // the feature gets both sets of resources, and an account with neither gets nothing. An
        // exception from any service call stops the method and leaves the resources created before
        // it in place.
        UserEntry currentUser = user.getUserEntry();
        if(user.isGroup()) {

            MessageBoardCollection group = new MessageBoardCollection("Group discussion");
            // Each shared resource gets one ShareEntry whose address repeats the resource name.
            // The state value differs by resource (3 here, 7 for the calendar and documents, 15
            // for contacts), while rights is 1 for all four.
            ShareEntry[] groupPermissions = new ShareEntry[1];
            groupPermissions[0] = new ShareEntry();
            groupPermissions[0].address = "Group discussion";
            groupPermissions[0].state = 3;
            groupPermissions[0].rights = 1;
            group.getSharing().shares = groupPermissions;
            context.invokeService("MessageBoardService", "createMessageBoard",
                                                    currentUser, group);

            MessageBoardCollection announcements = new MessageBoardCollection("Announcements");
            // Unlike the first board, this call's result is kept, because its content id becomes
            // the announcements_mboardid preference. announcements_num is stored as the string
            // "3".
            MessageBoardCollection newboard = (MessageBoardCollection)
                    context.invokeService("MessageBoardService", "createMessageBoard", currentUser, announcements);
            context.invokeService("UserPref", "setUserPreference", currentUser, "domain.custom",
                                                    "announcements_num", "3");
            context.invokeService("UserPref", "setUserPreference", currentUser, "domain.custom",
                                                    "announcements_mboardid", Long.toString(newboard.getContent()));

            SharedCalendar groupCalendar = new SharedCalendar("Group calendar");
            ShareEntry[] calendarPermissions = new ShareEntry[1];
            calendarPermissions[0] = new ShareEntry();
            calendarPermissions[0].address = "Group calendar";
            calendarPermissions[0].state = 7;
            calendarPermissions[0].rights = 1;
            groupCalendar.getSharing().shares = calendarPermissions;
            context.invokeService("CalendarService", "createCalendar", currentUser, groupCalendar);

            // The base contact folder's content id becomes a one-element path, so the new folder
            // is inserted directly under the base folder. A result that is not a ContactFolder
            // fails the cast with ClassCastException.
            TreeNode rootFolder = (ContactFolder)
                                        context.invokeService("ContactsService", "getBaseFolder", currentUser);
            long[] path = { rootFolder.getContent() };
            ContactFolder contacts = new ContactFolder("Group contacts");
            ShareEntry[] contactPermissions = new ShareEntry[1];
            contactPermissions[0] = new ShareEntry();
            contactPermissions[0].address = "Group contacts";
            contactPermissions[0].state = 15;
            contactPermissions[0].rights = 1;
            contacts.getSharing().shares = contactPermissions;
            context.invokeService("ContactsService", "insertFolder", currentUser, path, contacts);

            // The folder must exist before it can be shared, because setShare is given the path
            // the created folder resolves, not the folder name.
            FileNode folder = (FileFolder2) context.invokeService("FileSystemService",
                                                                    "createFolderInBase", currentUser, "Group documents");
            ShareEntry entry = new ShareEntry();
            entry.address = "Group documents";
            entry.state = 7;
            entry.rights = 1;
            context.invokeService("FileSharingService", "setShare", currentUser, folder.resolvePath(), entry);
        }
        if(user.hasFeature("my_calendar")) {
            SharedCalendar myCalendar = new SharedCalendar("My calendar");
            // The calendar returned by the service replaces the local object, because its content
            // id is what the defaultdestination preference stores.
            myCalendar = (SharedCalendar) context.invokeService("CalendarService", "createCalendar", currentUser, myCalendar);
            context.invokeService("UserPref", "setUserPreference", currentUser, "calendar", "defaultdestination", Long.toString(myCalendar.getContent()));

            context.invokeService("FileSystemService", "createFolderInBase", currentUser, "My documents");
        }
    }

    public void onSettingChanged(String name, String value) throws Exception {
    }

    /**
     * Patches to apply first. Fails unless the embedded database setting is 0 or 1.
     */
    public Vector getEarlyPatches() throws Exception {
        // Patch order is the Vector order, and one patch is listed here. The embedded database
        // setting is read through EncodedStrings with false as the second argument and must be 0
        // or 1. Any other value leads to VCardConverter.fail(16) before the list is returned.
        Vector result = new Vector();
        result.addElement(new Patch20030621());
        int supportedDatabase = EmbeddedDatabase.getSettings().getInt(
                                   EncodedStrings.get(-6917055942860545910L), false);
        if(supportedDatabase != 1 && supportedDatabase != 0)
            VCardConverter.fail(16);

        return result;
    }

    public Vector getOldPatches() {
        return PatchRegistry.getOlderPatches();
    }

    public Vector getRecentPatches() {
        // getNewerPatches builds a new Vector per call, so appending the extra patch at the end
        // changes only this call's result.
        Vector result = PatchRegistry.getNewerPatches();
        result.addElement(new Patch20030912());
        return result;
    }

    /**
     * Defines the services to start. The optional ones depend on the properties;
     * "Mail.SMTP.use" is set to TRUE when missing.
     */
    public Vector getServices() throws Exception {
        // Services are added in a fixed sequence. An optional service, when enabled, takes its own
        // slot without moving the others.
        Vector result = new Vector();
        ConfigProperties props = context.getProperties();
        boolean smtpRunning = true;
        // When Mail.SMTP.use is missing, it is written into the shared properties as TRUE, so
        // later readers see it set, and smtpRunning stays true. When present, its boolean value
        // decides whether SmtpDaemon is added; a value of FALSE leaves SmtpDaemon out.
        if(props.containsKey("Mail.SMTP.use"))
            smtpRunning = props.getBoolean("Mail.SMTP.use");
        else
            props.put("Mail.SMTP.use", "TRUE");
        result.add(new EventDispatcher());
        result.add(new ConfigurationService());
        result.add(new StoredPropertiesService());
        result.add(new AuthProvider());
        result.add(new NotificationService());
        result.add(new MailService());
        // Mail.DirectIn.use is read with getBoolean and no default, unlike the getBooleanDefault
        // flags below.
        if(props.getBoolean("Mail.DirectIn.use"))
            result.add(new DirectInDaemon());
        result.add(new ShareService());
        result.add(new ExternalPop3Service());
        result.add(new ExternalPop3Parser());
        result.add(new ExternalPop3Fetcher());
        if(smtpRunning)
            result.add(new SmtpDaemon());
        result.add(new FileSharingService());
        result.add(new AttachmentService());
        result.add(new FileSystemServiceImpl());
        result.add(new UserPreferenceService());
        result.add(new MailAliasService());
        result.add(new MailRoots());
        result.add(new ContactService());
        result.add(new CalendarService());
        result.add(new CommunityService());
        result.add(new ServerConstants());
        result.add(new TipService());
        result.add(new com.welrelor.freedom.service.FolderService());
        if(props.getBooleanDefault("TrialUserCleaner.use", false))
            result.add(new TrialUserCleaner());
        // Off by default: with no Log.CleanupDays value, the default 0 fails the > 0 test, while a
        // value of 7 adds LogCleaner.
        if(props.getInt("Log.CleanupDays", 0)>0)
            result.add(new LogCleaner());
        if(props.getBooleanDefault("Mail.EmbeddedServer.use", false))
            result.add(new MailServerPlugin());
        // Messenger.use defaults to true, so XmppModule is added unless the setting is false.
        // XmppService on the next line is added either way.
        if(props.getBooleanDefault("Messenger.use", true))
            result.add(new XmppModule());
        result.add(new XmppService());
        result.add(new AlertService());
        result.add(new VirusScanner());
        // The default 10 is positive, so ThreadDumpDaemon is added unless Log.DumpThreadsDebug is
        // set to 0 or less.
        if(props.getInt("Log.DumpThreadsDebug", 10)>0)
            result.add(new ThreadDumpDaemon());
        result.add(new BackupService());
        result.add(new AntiSpamService());
        result.add(new WhiteListService());
        result.add(new TempCleanerDaemon());
        return result;
    }

    /**
     * Checks to run before the services are started.
     */
    public static Vector getInitialModules() throws Exception {
        // Static and needs no context. Builds three new check objects per call, in the order
        // listed.
        Vector result = new Vector();
        result.add(new EmbeddedServerCheck());
        result.add(new DatabaseFileCheck());
        result.add(new MessengerPortCheck());
        return result;
    }

    /**
     * Stores the context and caches its logger. The logger is read only once here, so a logger the
     * context swaps in later is not seen through the field.
     */
    public ServerBootstrap(ServerContext context) throws Exception {
        this.context = context;
        this.logger = context.getLogger();
    }
}
