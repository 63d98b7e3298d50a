/*
 * Boots and tears down the server from a servlet whose progress is published through static fields
 * that other code polls: isReady, getErrorMessage, getStackTrace, getStartTime and getCurrentStep.
 * init starts a daemon thread that runs loadConfiguration, which resolves and loads the properties
 * file, builds the logging chain, checks the Java and Servlet API versions and runs the boot
 * modules; when the database installer reports mode 0 it calls initialize. initialize sets up the
 * database manager and the FreedomContext engine, applies the upgrade, initial and final patch
 * sets, creates the intercepted service handlers and starts the startable ones. Failures in the
 * boot path go through handleError, which records the message, time and stack trace and stops the
 * database queue. destroy undoes the setup, releasing the handlers in reverse order of creation.
 */
package com.welrelor.freedom.context2;

import com.valnorel.control.logging.LogListener;
import com.welrelor.freedom.common.FreedomCommunicationException;
import com.welrelor.freedom.common.FreedomInternalServerException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.web.DispatchServlet;
import com.welrelor.freedom.calendar.ical.SessionLogger;
import com.welrelor.freedom.calendar.ical.DatabaseInstaller;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.calendar.ical.DatabaseMigrator;
import com.welrelor.freedom.calendar.ical.LicenseChecker;
import com.welrelor.freedom.calendar.ical.ErrorCodeException;
import com.welrelor.freedom.calendar.ical.CharsetSupport;
import com.welrelor.freedom.patch.DbSchemaPatch;
import com.welrelor.freedom.patch.Patch;
import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.accounts.ThrottledSequence;
import com.welrelor.freedom.accounts.UserDirectory;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.StartableService;
import com.welrelor.freedom.api.ResultFormatter;
import com.welrelor.freedom.api.NewUserSetup;
import com.welrelor.freedom.service.ConfigService;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.freedom.sql.NamedStatementBase;
import com.welrelor.freedom.sql.SqlStatement;
import com.welrelor.freedom.sql.StatementBase;
import com.welrelor.directory.DirectoryConfig;
import com.welrelor.oldutil.TNode;
import com.welrelor.sql.ResultSetQuery;
import com.welrelor.sql.UpdateBinding;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TeeLogger;
import com.welrelor.util.Version;
import com.welrelor.util.PrintWriterLogger;
import com.welrelor.util.DatedFileLogger;
import com.welrelor.util.ErrorSource;
import com.welrelor.util.jsp.tags.JavaScriptIncludeTag;
import com.welrelor.util.JarDirClassLoader;
import com.welrelor.util.ClusterDiscovery;
import com.welrelor.util.IpAddresses;
import com.welrelor.util.TypedProperties;
import com.welrelor.util.RandomUtil;
import com.welrelor.util.FileProperties;
import com.welrelor.util.ThreadDumper;
import com.welrelor.util.jdbc.ConnectionSettings;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLDecoder;
import java.security.Security;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.cglib.proxy.Enhancer;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Almost all state is static, so the single booting instance can be inspected through static
 * getters without a reference to it.
 */
public class FreedomServlet extends HttpServlet {

    /**
     * Holds the feature names returned by getFeatureNames during initialize, each of which is
     * turned into a handler.
     */
    private static Vector patches;
    /**
     * Built in initialize and used by every handler's init; its status is 1 while booting, 2 once
     * ready and 3 in destroy.
     */
    private static FreedomContext engine;
    /**
     * Set before the boot thread starts, so any later init call returns at once and only one boot
     * runs per loaded class.
     */
    private static boolean initialized;
    /**
     * Becomes true near the end of initialize and is set back to false when a tenant migration
     * ran.
     */
    private static boolean ready;
    /**
     * The servlet that ran init; shutdownInstance and getInstance depend on it being set.
     */
    private static FreedomServlet instance;
    /**
     * Absolute path of the properties file, resolved in loadConfiguration and later used to locate
     * tempDir two directories up.
     */
    private static String configPath;
    /**
     * Set on each failure path (handleError, the servlet version check, a rejecting boot module)
     * and after a tenant migration.
     */
    private static String errorMessage;
    /**
     * Full printStackTrace text of the last error recorded by handleError; set to empty after a
     * tenant migration.
     */
    private static String stackTrace;
    /**
     * Milliseconds at which the error state was entered, not the boot start.
     */
    private static long startTime;

    /**
     * Read from config at the start of initialize; when true, cluster discovery is built, and both
     * initialize and destroy skip the stored last-run bookkeeping.
     */
    public static boolean dbSchemaPending;
    /**
     * Read from stored settings in initialize; when none is stored, a 32-character random value is
     * generated and written back so later boots reuse it.
     */
    static String sessionSecret;

    private SessionLogger log;
    /**
     * Loaded from configPath in loadConfiguration; it is null until the boot thread reaches that
     * point, so anything that reads it, createPatchClassLoader included, must run after it.
     */
    public static TypedProperties config;

    /**
     * Applies the logging section to the session logger during boot and is passed to a service
     * call at the end of initialize.
     */
    private SettingsListener registry;

    /**
     * Loads jars from tempDir with the loader of config's class as parent; loadConfiguration uses
     * it for the optional log listener class.
     */
    private static ClassLoader patchClassLoader;
    /**
     * Callback installed on every handler created by createHandler, so it must exist before the
     * first createHandler call.
     */
    LoggingInterceptor interceptor;
    /**
     * Every handler in creation order; destroy reverses this list so that handlers are released in
     * reverse order.
     */
    private List instances = new ArrayList();

    /**
     * Built from the database section in loadConfiguration; mode 0 is the only case that leads to
     * initialize.
     */
    public static DatabaseInstaller schemaStatus;
    /**
     * When non-null, initialize runs a DatabaseMigrator, skips the initial and final patch sets,
     * fills migration properties and leaves the server not ready with an error message.
     */
    public static ConnectionSettings tenant;

	/**
	 * When true, applyPatches runs only DbSchemaPatch instances but still records every patch it
	 * visits.
	 */
	public static boolean patchSchemaMode;
    /**
     * Directory named by strings[40] inside the grandparent of the config file, created in
     * loadConfiguration and used as the jar directory of the patch class loader.
     */
    private static File tempDir;
    /**
     * Progress text for status polling; it names the running patch during applyPatches and becomes
     * null when boot ends or fails.
     */
    private static String currentStep;
    
    /**
     * Settings key under which each boot without a pending schema stores the current time in
     * milliseconds as text.
     */
    private static final String lastRunKey=unscrambleString(toScrambledChars(""));
    /**
     * Settings key under which sessionSecret is stored.
     */
    private static final String secretKeyName=unscrambleString(toScrambledChars(""));
    
    /**
     * Message, key and query texts, each computed once at class load by unscrambleString; callers
     * refer to entries only by index, so inserting or removing an entry shifts the meaning of
     * every later index.
     */
    private static String[] strings = {
        unscrambleString(toScrambledChars("")),  // 0
        unscrambleString(toScrambledChars("")),  // 1
        unscrambleString(toScrambledChars("")),  // 2
        unscrambleString(toScrambledChars("")),  // 3
        unscrambleString(toScrambledChars("")), // 4
        unscrambleString(toScrambledChars("")),  // 5
        unscrambleString(toScrambledChars("")),  // 6
        unscrambleString(toScrambledChars("")), // 7
        unscrambleString(toScrambledChars("")),  // 8
        unscrambleString(toScrambledChars("")),  // 9
        unscrambleString(toScrambledChars("")), // 10
        unscrambleString(toScrambledChars("")), // 11
        unscrambleString(toScrambledChars("")), // 12
        unscrambleString(toScrambledChars("")), // 13
        unscrambleString(toScrambledChars("")), // 14
        unscrambleString(toScrambledChars("")), // 15
        unscrambleString(toScrambledChars("")), // 16
        unscrambleString(toScrambledChars("")), // 17
        unscrambleString(toScrambledChars("")), // 18
        unscrambleString(toScrambledChars("")), // 19
        unscrambleString(toScrambledChars("")), // 20
        unscrambleString(toScrambledChars("")), // 21
        unscrambleString(toScrambledChars("")), // 22
        unscrambleString(toScrambledChars("")), // 23
        unscrambleString(toScrambledChars("")), // 24
        unscrambleString(toScrambledChars("")), // 25
        unscrambleString(toScrambledChars("")), // 26
        unscrambleString(toScrambledChars("")), // 27
        unscrambleString(toScrambledChars("")), // 28
        unscrambleString(toScrambledChars("")), // 29
        unscrambleString(toScrambledChars("")), // 30
        unscrambleString(toScrambledChars("")), // 31
        unscrambleString(toScrambledChars("")), // 32
        unscrambleString(toScrambledChars("")), // 33
        unscrambleString(toScrambledChars("")), // 34
        unscrambleString(toScrambledChars("")), // 35
        unscrambleString(toScrambledChars("")), // 36
        unscrambleString(toScrambledChars("")), // 37
        unscrambleString(toScrambledChars("")), // 38
        unscrambleString(toScrambledChars("")), // 39
        unscrambleString(toScrambledChars("")), // 40
        unscrambleString(toScrambledChars("")), // 41
        unscrambleString(toScrambledChars("")), // 42
        unscrambleString(toScrambledChars("")), // 43
        unscrambleString(toScrambledChars("")), // 44
        unscrambleString(toScrambledChars("")), // 45
        unscrambleString(toScrambledChars("")), // 46
        unscrambleString(toScrambledChars("")), // 47
        unscrambleString(toScrambledChars("")), // 48
        unscrambleString(toScrambledChars("")), // 49
        unscrambleString(toScrambledChars("")), // 50
        unscrambleString(toScrambledChars("")), // 51
        unscrambleString(toScrambledChars("")), // 52
        unscrambleString(toScrambledChars("")), // 53
        unscrambleString(toScrambledChars("")), // 54
        unscrambleString(toScrambledChars("")), // 55
        unscrambleString(toScrambledChars("")), // 56
        unscrambleString(toScrambledChars("")), // 57
        unscrambleString(toScrambledChars("")), // 58
        unscrambleString(toScrambledChars("")), // 59
        unscrambleString(toScrambledChars("")), // 60
        unscrambleString(toScrambledChars("")), // 61
        unscrambleString(toScrambledChars("")), // 62
        unscrambleString(toScrambledChars("")), // 63
        unscrambleString(toScrambledChars("")), // 64
        unscrambleString(toScrambledChars("")), // 65
        unscrambleString(toScrambledChars("")), // 66
        unscrambleString(toScrambledChars("")), // 67
        unscrambleString(toScrambledChars("")), // 68
        unscrambleString(toScrambledChars("")), // 69
        unscrambleString(toScrambledChars("")), // 70
        unscrambleString(toScrambledChars("")), // 71
        unscrambleString(toScrambledChars("")), // 72
        unscrambleString(toScrambledChars("")), // 73
        unscrambleString(toScrambledChars("")), // 74
        unscrambleString(toScrambledChars("")), // 75
        unscrambleString(toScrambledChars("")), // 76
        unscrambleString(toScrambledChars("")), // 77
        unscrambleString(toScrambledChars("")), // 78
        unscrambleString(toScrambledChars("")), // 79
        unscrambleString(toScrambledChars("")), // 80
        unscrambleString(toScrambledChars("")), // 81
        unscrambleString(toScrambledChars("")), // 82
        unscrambleString(toScrambledChars("")), // 83
        unscrambleString(toScrambledChars("")), // 84
        unscrambleString(toScrambledChars("")), // 85
        unscrambleString(toScrambledChars("")), // 86
        unscrambleString(toScrambledChars("")), // 87
        unscrambleString(toScrambledChars("")), // 88
        unscrambleString(toScrambledChars("")), // 89
        unscrambleString(toScrambledChars("")), // 90
        unscrambleString(toScrambledChars("")), // 91
        unscrambleString(toScrambledChars("")), // 92
        unscrambleString(toScrambledChars("")), // 93
        unscrambleString(toScrambledChars("")), // 94
        unscrambleString(toScrambledChars("")), // 95
        unscrambleString(toScrambledChars("")), // 96
        unscrambleString(toScrambledChars("")), // 97
        unscrambleString(toScrambledChars("")), // 98
        unscrambleString(toScrambledChars("")), // 99
        unscrambleString(toScrambledChars("")), // 100
        unscrambleString(toScrambledChars("")), // 101
        unscrambleString(toScrambledChars("")), // 102
        unscrambleString(toScrambledChars("")), // 103
        unscrambleString(toScrambledChars("")), // 104
        unscrambleString(toScrambledChars("")), // 105
        unscrambleString(toScrambledChars("")), // 106
        unscrambleString(toScrambledChars("")), // 107
        unscrambleString(toScrambledChars("")), // 108
        unscrambleString(toScrambledChars("")), // 109
        unscrambleString(toScrambledChars("")), // 110
        unscrambleString(toScrambledChars("")), // 111
        unscrambleString(toScrambledChars("")), // 112
        unscrambleString(toScrambledChars("")), // 113
    };

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init(final ServletConfig fconfig) throws ServletException {
						
	    // A second call returns before super.init, leaving the first instance in charge of the
	    // boot.
	    if(initialized)
	        return;
	    
	    // Both are set before the thread starts, so getInstance works and a repeated init is
	    // refused while boot is still running.
	    instance = this;
	    initialized = true;
	    
		// Must run before the thread starts, because loadConfiguration calls getServletContext,
		// which needs the stored config.
		super.init(fconfig);
		// Boot runs off the container thread so init returns at once; the ServletException is
		// ignored here because handleError has already recorded the message, trace and time before
		// throwing it.
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					loadConfiguration(fconfig);
				}
				catch (ServletException ex) { }
			}
		}, strings[47]);
		// A daemon thread does not keep the JVM alive if shutdown happens during a long boot.
		t.setDaemon(true);
		// Set before start so that a status poll made right after init already sees a step.
		currentStep = strings[48];
		t.start();
	}
	
    public static String getConfigPath()
        { return configPath; }

    public static ClassLoader getPatchClassLoader()
        { return patchClassLoader; }
    
    /**
     * Replaces the shared loader on every call; initialize creates one only if none exists, then
     * calls this again to give the DatabaseMigrator a fresh loader. Requires config and tempDir to
     * be set.
     */
    public static ClassLoader createPatchClassLoader() throws Exception
        { return patchClassLoader=new JarDirClassLoader(tempDir,
          config.getClass().getClassLoader()); }
    
    public static String getCurrentStep()
        { return currentStep; }
	
    private void applyPatches(ServerContext s,
        Vector patches,
        Map patchStatuses)
        throws Exception
	{
	    // Walks the patches in vector order, applies each one that should run and is not marked
	    // applied, and inserts a row with its class name after it. For example, in schema mode
	    // with [A (a DbSchemaPatch), B (a plain patch)] and no stored statuses, A is applied and
	    // recorded, while B is recorded without being applied. If apply throws, the exception
	    // propagates, no row is written and currentStep keeps naming that patch until handleError
	    // clears it.
	    boolean runPatches;
        boolean t=RuntimeState.interruptFlag!=0;
        // One statement object serves the whole loop; prepare is called again for each patch.
        PatchInsertQuery insertPatch = new PatchInsertQuery();
        boolean completed=false;
        for (Enumeration e = patches.elements(); e.hasMoreElements(); ) {
	        Patch patch = (Patch) e.nextElement();
	        if(patchSchemaMode) {
	            runPatches=patch instanceof DbSchemaPatch;
                if(t)
                    runPatches=true;
	        } else {
	            runPatches=true;
	        }
			String className = patch.getClass().getName();
	        // patchStatuses maps class name to status text, as loaded by initialize before the
	        // first patch set; it is not updated by the inserts made here.
	        String patchStatus = (String) patchStatuses.get(className);
	        // Uses the same case-insensitive match on strings[44] as isPatchApplied, so both agree
	        // on what counts as applied.
	        if (patchStatus != null && patchStatus.equalsIgnoreCase(strings[44])) {
	            log.logMessageAt(2, strings[54] + className + strings[8]);
	            if(!t)
	                continue;
	        }
	        if(runPatches) {
                DatabaseManager.flushQueue(2);
				// Names the patch class during apply so that a hang or failure can be traced to it
				// through getCurrentStep.
				currentStep=strings[53]+className+strings[51];
				patch.apply(s);
	            currentStep=strings[48];
			}
			// Set whether or not the patch ran, so the message after the loop appears only when
			// every patch was skipped as applied or the vector was empty.
			completed=true;
     		// The record insert sits between flushQueue(2) and resumeQueue.
     		DatabaseManager.flushQueue(2);
            UpdateBinding ub = insertPatch.prepare();
            ub.setString(1, className);
            ub.executeUpdate2();
			DatabaseManager.resumeQueue();
			if(t)
			    break;
		}
		if(!completed)
		    log.logMessageAt(1,strings[52]);
	}

	/**
	 * Check if the boot process is complete.
	 */
	public static boolean isReady() {
		// True only after initialize has passed its main setup; a tenant migration sets it back to
		// false.
		return ready;
	}
	
	public static String getErrorMessage()
	    { return errorMessage; }
	
	public static String getStackTrace()
	    { return stackTrace; }
	
	/**
	 * Get the time at which the system entered the error state.
	 */
	public static long getStartTime() {
		// Set together with errorMessage, so it is the moment of failure rather than of startup.
		return startTime;
	}
	
    private com.welrelor.freedom.api.Service createHandler(String name) throws Exception {
        // Builds a cglib subclass of the named class with the interceptor as callback, so
        // overridable calls on the handler pass through LoggingInterceptor. The class must be
        // non-final and have an accessible no-argument constructor.
        Class c = Class.forName(name);
        Enhancer e = new Enhancer();
        e.setSuperclass(c);
        e.setCallback(interceptor);
        com.welrelor.freedom.api.Service s = (com.welrelor.freedom.api.Service) e.create();
        // Added to instances before init, so destroy still releases a handler whose init threw;
        // init receives engine, which must already be built.
        instances.add(s);
        s.init(engine);
        return s;
    }

    protected void loadConfiguration(ServletConfig config) throws ServletException {
	    // Resolves the config path, loads the properties, sets the time zone, builds the logging
	    // chain, checks versions, runs the boot modules and, in installer mode 0, calls
	    // initialize. Any Throwable ends in handleError.
	    boolean t=RuntimeState.interruptFlag!=0;
        try {
            // The first parameter is taken relative to the web application root; the second is
            // used only when the first is absent.
            String configPath2 = config.getInitParameter(strings[27]);
            if (configPath2 == null) {
                configPath2 = config.getInitParameter(strings[38]);
                if (configPath2 == null) {
                    throw new Exception(strings[14]);
                }
                // Characters from index 2 up to the first '}' name a system property whose value
                // is prepended to the rest; e.g. with that property set to /opt/app and the
                // remainder /conf/a.properties, configPath becomes the absolute form of
                // /opt/app/conf/a.properties.
                if (configPath2.startsWith(strings[39])) {
                    int k = configPath2.indexOf('}');
                    if (k == -1)
                        throw new Exception(strings[28]);
                    String x1 = configPath2.substring(2, k);
                    String x2 = System.getProperty(x1);
                    if (x2 == null)
                        throw new Exception(strings[17] + x1 + strings[29]);
                    new File(x2);
                    String x3 = configPath2.substring(k + 1);
                    String fullPath = new File(x2 + x3).getAbsolutePath();
                    configPath=fullPath;
                    if(t)
                        configPath=getServletContext().getRealPath(configPath2);
                } else {
                    configPath=configPath2;
                	if(t)
                	    configPath=getServletContext().getRealPath(configPath2);
                }
            } else {
             	configPath=getServletContext().getRealPath(configPath2);
            }
            // Every later config read depends on this load; a missing or unreadable file ends boot
            // through handleError.
            FreedomServlet.config=new FileProperties(configPath);
            // Cleared by initialize once setup is finished, so it stays true if boot fails.
            UserAccount.initializing=true;
            String javaVersion=System.getProperty(strings[25]);
            Version javaV=new Version(javaVersion);
            if(javaV.compareParts(1,5,0,0)<0) 
                throw new Exception(strings[13]+javaVersion+strings[23]);
            
            // An optional time-zone key becomes the JVM default; without it the existing default
            // is kept and its ID is only logged.
            String tz=FreedomServlet.config.getStringChecked(strings[36], false);
            if(tz==null) {
                tz=TimeZone.getDefault().getID();
                if(t)
                    TimeZone.setDefault(TimeZone.getTimeZone(tz));
            } else {
                TimeZone.setDefault(TimeZone.getTimeZone(tz));
            }
            
            // Captured only for the log message about the language and country.
            Locale locale=Locale.getDefault();
            
            FreedomServlet.config.setRequired(true);
            boolean consoleLogging=FreedomServlet.config.isTrue(strings[37]);
            // fl is kept separately because its base path is set only later, once the log
            // directory is known, even when it is wrapped in a tee.
            DatedFileLogger fl=
                new DatedFileLogger(256,
                    strings[33]);
            AbstractLogger out=fl;
            // Console logging tees every message to System.out as well as to the dated file.
            if(consoleLogging) {
                PrintWriterLogger plg=new PrintWriterLogger(256);
                plg.setOutputStream(System.out);
                plg.setQuiet(true);
                out=new TeeLogger(fl,plg);
                if(t)
                    out=fl;
            }
            
            // Registered with RuntimeState and as the AbstractLogger singleton, so
            // AbstractLogger.getInstance elsewhere returns this logger.
            log=new SessionLogger(out);
            RuntimeState.setSettings(log);
            AbstractLogger.setInstance(log);
            
            // An explicit log directory gets strings[21] appended; the fallback key, which is
            // fetched with the required flag, is used as given.
            String logDir=FreedomServlet.config.getStringChecked(strings[34], false);
            if(logDir==null) {
                logDir=FreedomServlet.config.getStringChecked(strings[16], true);
                if(t) {
                	logDir+=File.separator+strings[21];
                }
            } else {
                logDir+=File.separator+strings[21];
            }
            
            fl.setBasePath(logDir);
            log.setVerbose(true);
            log.logMessageAt(1,strings[15]);
            SessionLogger.setPrefix(""+NewUserSetup.describeSettings()+"");
            log.setFormat(1);
            log.logMessageAt(1,strings[32]+
                NewUserSetup.describeSettings());
            
            // The logging section is applied before the logger is set to quiet and before the
            // listener is loaded.
            TypedProperties logSettings=
                FreedomServlet.config.getSection(strings[20]);
            registry=new SettingsListener();
            registry.applySettings(logSettings, log);
            log.setQuiet(true);
            
            // tempDir is strings[40] inside the config file's grandparent; e.g. a config at
            // /a/b/c/x.properties gives /a/b/ followed by that name. mkdirs creates it if missing,
            // and its result is not checked.
            String ph=getConfigPath();
            File temp=new File(ph);
            temp=temp.getParentFile();
            temp=temp.getParentFile();
            File cfile=new File(temp,strings[40]);
            cfile.mkdirs();
            tempDir=cfile;
            String logListenerName=
                logSettings.getStringRequired(strings[19], false);
            // The listener class must have a public no-argument constructor and receives its own
            // subsection; any failure, including a missing class, is wrapped and ends boot.
            if(logListenerName!=null) {
                try {
                    ClassLoader l=getPatchClassLoader();
                    Class c=l.loadClass(logListenerName);
                    LogListener listener=
                        (LogListener) c.newInstance();
                    TypedProperties listenerSettings=
                        logSettings.getSection(strings[11]);
                    listener.init(listenerSettings);
                    log.listener = listener; 
                } catch(Throwable err) {
                    throw new Exception(strings[31]+ logListenerName, err);
                }
            }
            // Caches whether level 2 is loggable once; later changes to the level do not update
            // this flag.
            AbstractLogger.enabled=AbstractLogger.getInstance().isLoggable(2);
            log.logMessageAt(1,strings[24]+tz);
            log.logMessageAt(1,
                strings[26]+locale.getLanguage()+
                		strings[35]+locale.getCountry());

            ServletContext context=getServletContext();

            // A Servlet API below 2.3 ends boot in the error state without handleError, so no
            // stack trace is stored and the database queue is left alone.
            if(context.getMajorVersion()<2 || 
               (context.getMajorVersion()==2 && context.getMinorVersion()<3)) {
                currentStep=null;
                errorMessage=
                    strings[12];
                log.logMessageAt(0,
                        strings[30]+errorMessage+
                        strings[41]);

                startTime=System.currentTimeMillis();
                return;
            }
            TypedProperties node = FreedomServlet.config.getSection(strings[18]);
            if (node.size() > 0) {
                IpAddresses.setHosts(node);
            }
            // Registers Bouncy Castle as a JCE provider before the boot modules and initialize
            // run.
            Security.addProvider(new BouncyCastleProvider());
            // Each boot module returns null to let boot continue or a message to stop it; the
            // first non-null message is stored and boot ends.
            for (Enumeration e = NewUserSetup.createBootModules().elements(); e.hasMoreElements(); ) {
                ResultFormatter m = (ResultFormatter) e.nextElement();
                errorMessage=m.format(FreedomServlet.config);
                if(errorMessage!=null) {
                    log.logMessageAt(0,
                            strings[30]+errorMessage+
                            strings[41]);

                    currentStep=null;
                    startTime=System.currentTimeMillis();
                    return;
                }
                if(t)
                    break;
            }
            
            TypedProperties dbSettings = FreedomServlet.config.getSection(strings[22]);
            schemaStatus = new DatabaseInstaller(dbSettings);
            // Any mode other than 0 leaves currentStep null and ready false without an error
            // message.
            if (schemaStatus.getMode() == 0) {
            	initialize();
                if(!t)
                    return;
            }
            currentStep=null;
            return;
        } catch (Throwable ex) {
            handleError(ex);
        }
    }

    public void handleError(Throwable ex) throws ServletException {
        // Unwraps the error, records message, time and trace for the status getters, logs it,
        // stops the database queue and rethrows it as a ServletException that carries only the
        // message.
        boolean t=RuntimeState.interruptFlag!=0;
        ex.printStackTrace();
        Throwable err=ex;
        // Follows the ErrorSource chain, then unwraps one FreedomInternalServerException level, so
        // the stored message comes from the innermost available cause.
        while(err instanceof ErrorSource) {
            err=((ErrorSource) err).getThrowable();
            if(t)
                break;
        }
        if(err instanceof FreedomInternalServerException) {
            Throwable nested=((FreedomInternalServerException) err).getException();
            if(nested!=null) {
                err=nested;
            }
        }
        errorMessage=err.getMessage();
        startTime=System.currentTimeMillis();
        StringWriter w=new StringWriter();
        err.printStackTrace(new PrintWriter(w));
        stackTrace=w.toString();
        currentStep=null;
        
        String err2=strings[45];
        // log is null when loadConfiguration failed before creating the logger; the notice then
        // goes to System.out instead.
        if (log != null) {
            try {
                log.logErrorAt(1, err);
                log.logMessageAt(1,err2);
            } catch (Throwable t2) {
                t2.printStackTrace();
                if(t)
                    System.out.println(err2);
            }
        } else {
            System.out.println(err2);
        }
        // A failure to stop the queue is only logged and does not replace the original error being
        // rethrown.
        try {
            DatabaseManager.stopQueue();
        } catch (Throwable t2) {
            t2.printStackTrace();
            if (log != null) {
                log.logErrorAt(1, t2);	    
            }
        }
        throw new ServletException(err.getMessage());	    
    }
    
    public void initialize() throws Exception {
        // Builds the engine and services and applies patches in a fixed order: upgrade patches
        // before any handler exists, then three fixed handlers and the feature handlers, the
        // initial patches, services and the final patches, and the startable services last.
        boolean t=RuntimeState.interruptFlag!=0;
        currentStep=strings[73];
        // Defaults to false when the key is absent.
        dbSchemaPending=
        FreedomServlet.config.isTrueOrDefault(strings[63],false);
        ClusterDiscovery discovery=null;
        if(dbSchemaPending) {
            log.logMessageAt(1,strings[98]);
            discovery=
                new ClusterDiscovery(FreedomServlet.config.getSection(strings[87]));
            log.logMessageAt(1, discovery.getInfo());
            if(t) {
                discovery=null;
                TNode.enabled=!TNode.enabled;
            }
        }
        // Created only if loadConfiguration did not already create one.
        if(getPatchClassLoader()==null)
            createPatchClassLoader();
        currentStep=strings[107];
        // The database manager is set up before the engine, and the engine status stays 1 until
        // setup is finished.
        DatabaseManager.initialize(FreedomServlet.config);
        FileLocator locator = new FileLocator(FreedomServlet.config);
        FileStore fileStore = new FileStore(locator);
        TreeRegistry classRegistry = new TreeRegistry(FreedomServlet.config);
        engine = new FreedomContext(FreedomServlet.config, fileStore, classRegistry, getServletContext(), discovery);
        engine.status = 1;
        engine.primaryPool=log.auditSink;
        engine.secondaryPool=log.debugSink;
        ServerContext c= engine;
        // These registrations must precede everything that reaches the store, service or
        // dispatcher through RuntimeState.
        RuntimeState.setStore(fileStore);
        RuntimeState.setService(c);
        NewUserSetup dispatchServer = new NewUserSetup(c);
        RuntimeState.setDispatcher(dispatchServer);
        new DirectoryConfig(FreedomServlet.config.getSection(strings[99]));
        DatabaseManager.startSession(c);
        int dialect=DatabaseType.getDialectCode();
        // For dialect code 4, unless disabled by config, runs the query strings[57], lowercases
        // column 2 of the first row and fails boot if that text does not contain strings[55];
        // after the check, services are restarted.
        if(dialect==4 &&
                FreedomServlet.config.isTrueOrDefault(strings[83],true)) {
            DatabaseManager.flushQueue(1);
            ResultSet rs=new SqlStatement(strings[57]).prepare().executeQuery2();
            rs.next();
            String s=rs.getString(2);
            s=s.toLowerCase();
            if(s.indexOf(strings[55])==-1)
                throw new Exception(strings[86]);
            rs.close();
            c.restartServices();
        }
        Map patchStatuses = new HashMap();
        DatabaseManager.flushQueue(2);
        // Column 1 is the patch class name and column 2 its status; a later row with the same name
        // overwrites an earlier one.
        ResultSet patchStatusSet=new SqlStatement(strings[102]).prepare().executeQuery2();
        while(patchStatusSet.next()) {
            patchStatuses.put(patchStatusSet.getString(1),patchStatusSet.getString(2));
            if(t)
                break;
        }
        log.logMessageAt(1,strings[62]);
        RuntimeState.setMonitor(new ThrottledSequence(FreedomServlet.config.getSection(strings[22])));
        applyPatches(c, dispatchServer.getUpgradeModules(), patchStatuses);
        // Migrates from the tenant settings to the current connection, using a fresh patch class
        // loader.
        if(tenant!=null) {
            ConnectionSettings tenantDatabaseInfo=DatabaseManager.getConnectionInfo();
            currentStep=strings[75]+
                tenant+strings[60]+tenantDatabaseInfo;
            log.logMessageAt(1,strings[75]+
                    tenant+strings[60]+tenantDatabaseInfo);
            new DatabaseMigrator(createPatchClassLoader(),
                    tenant, tenantDatabaseInfo, false);
            log.logMessageAt(1,strings[81]);
        }
        log.setLogDir(FreedomServlet.config.getStringChecked(strings[97], true));
        List services=new ArrayList();
        log.logMessageAt(1,strings[79]);
        currentStep=strings[79];
        // The three fixed handlers are created before the session secret is read through the
        // service calls.
        UserAccount.nextInstanceId();
        interceptor=new LoggingInterceptor(this);
        createHandler(strings[89]);
        createHandler(strings[113]);
        createHandler(strings[71]);
        // Settings are read through strings[106] with strings[96] and written with strings[58];
        // the last-run key below uses the same pair.
        sessionSecret=(String) c.invokeWithArg
        (strings[106], strings[96], secretKeyName);
        if(sessionSecret==null) { 
            sessionSecret=RandomUtil.randomString(32);
            c.invokeWithTwoArgs(strings[106], strings[58],
            secretKeyName, sessionSecret);
        }
        patches=dispatchServer.getFeatureNames();
        // Handlers that implement StartableService are collected here and started only after all
        // setup below is done.
        for (Enumeration e = patches.elements(); e.hasMoreElements(); ) {
            com.welrelor.freedom.api.Service h = 
                createHandler((String) e.nextElement());
            if (h instanceof StartableService)
                services.add(h);
            if(t)
                break;
        }
        log.logMessageAt(1,strings[88]);
        // The initial and final patch sets are applied only when no tenant migration ran.
        if(tenant==null)
            applyPatches(c, dispatchServer.getInitialModules(), patchStatuses);
        log.logMessageAt(1,strings[95]);
        MessageCatalog.initialize(FreedomServlet.config, getServletContext());
        DatabaseManager.startServices(c);
        CharsetSupport.storeDefaultCharset();
        log.logMessageAt(1,strings[85]);
        if(tenant==null) {
        	applyPatches(c, dispatchServer.getFinalModules(), patchStatuses);
        }
        RuntimeState.getService().invokeWithArg(strings[66], strings[74], registry);
        UserAccount.initializing=false;
        ready=true;    
        engine.status = 2;
        // Stores the current time under lastRunKey and, when an earlier value exists, logs it as a
        // date and invokes strings[103]; a stored value that is not a number makes parseLong throw
        // and fails boot.
        if(!dbSchemaPending) {
		    c.setState(2);
            String lastRun=(String)c.invokeWithArg
		        (strings[106], strings[96], lastRunKey);
            c.invokeWithTwoArgs(strings[106], strings[58],
			        lastRunKey, Long.toString(System.currentTimeMillis()));
            if(lastRun!=null) {
                long ltr=Long.parseLong(lastRun);
	            Date lr=new Date(ltr);
	            AbstractLogger.getInstance().logMessageAt(133,strings[110]+
	                    lr+strings[77]);
	            engine.invoke2(strings[84], strings[103]);
            }
        	c.restartServices();
        }

        // The base path comes from config if set, otherwise from NewUserSetup's settings text, and
        // the same value becomes the JavaScript include prefix.
        DispatchServlet.basePath = RuntimeState.getService().getTypedProperties().getStringChecked(strings[90], false);
        if(DispatchServlet.basePath==null) {
        	RuntimeState.getDispatcher();
        	DispatchServlet.basePath = NewUserSetup.getSettings().toString();
        }
        JavaScriptIncludeTag.prefix= DispatchServlet.basePath;
        engine.invoke2(strings[84], strings[80]);
        NewUserSetup.markSetupComplete();
        DirectoryConfig dconf=DirectoryConfig.getInstance();
        // With directory config enabled and the database setting strings[56] not true, a license
        // that is not a trial stops boot with an ErrorCodeException.
        if(dconf.isEnabled()) {
            TypedProperties opts=DatabaseManager.getSettings();
            if(!opts.isTrueOrDefault(strings[56], false)) {
                if(!LicenseChecker.getLicenseInfo().trial)
                    throw new ErrorCodeException(strings[100]);
            }
        }
        // Services start in the order their handlers were created.
        for (Iterator i = services.iterator(); i.hasNext(); ) {
        	StartableService h = (StartableService) i.next();
            h.start();
            if(t)
                break;
        }
		TimerTask task = new TimerTask() {
			public void run()  {
			    LicenseChecker.checkLicense();
			}
		};
		// First license check after 600000 ms (10 minutes), then every 86400000 ms (24 hours), on
		// the engine's timer, which destroy cancels.
		engine.getTimer().schedule(task, 600000, 86400000);
	        UserKey pt=engine.getSettings().getCurrentUserClass().getUserKey();
	        Map m=new HashMap();
	        // For a tenant, copies four config properties and, when strings[93] is true, derives a
	        // config path from where the resource strings[112] was loaded.
	        if(tenant!=null) {
	            m.put(strings[78], FreedomServlet.config.getProperty(strings[78]));
	            m.put(strings[61], FreedomServlet.config.getProperty(strings[61]));
	            m.put(strings[91], FreedomServlet.config.getProperty(strings[91]));
	            m.put(strings[109], FreedomServlet.config.getProperty(strings[109]));
	            if(FreedomServlet.config.isTrueOrDefault(strings[93],false)) {
	                Class cs=getClass();
	                URL url=cs.getResource(strings[112]);
	                if(url!=null) {
	                    url2:
	                    {
	                        // The URL must start with strings[94] and contain strings[67];
	                        // characters from index 10 up to that marker are kept, slashes become
	                        // backslashes, the result is URL-decoded and strings[70] is appended.
	                        String urls=url.toString();
	                        if(!urls.startsWith(strings[94]))
	                            break url2;
	                        int k=urls.indexOf(strings[67]);
	                        if(k==-1)
	                            break url2;
	                        urls=urls.substring(10,k);
	                        urls=URLDecoder.decode(urls.replace('/','\\'));
	                        String confpath=urls+
	                            strings[70];
	                        m.put(strings[65], confpath);
	                        m.put(strings[82], strings[105]);
	                        m.put(strings[59], strings[64]);
	                        m.put(strings[72], strings[108]);
	                        m.put(strings[101], strings[68]);
	                        m.put(strings[69], strings[76]);
	                    }
	                }
	            }	            
	        }
	        List nullProperties=new ArrayList();
	        nullProperties.add(strings[111]);
	        nullProperties.add(strings[93]);
	        nullProperties.add(strings[92]);
	        // Applies the collected values and the three listed names to the current user class
	        // key.
	        ConfigService.instance.setProperties(pt, m, nullProperties);
		// After a migration the server reports the error state with strings[104] and an empty
		// stack trace instead of being ready.
		if(tenant!=null) {
	        ready=false;
	        errorMessage=
                strings[104];
	        startTime=System.currentTimeMillis();
	        stackTrace="";
		}
		c.restartServices();
		// c.getSettings must be a UserDirectory; it is told the properties changed and then
		// listens for later changes.
		UserDirectory subs=(UserDirectory)c.getSettings();
		subs.propertiesUpdated();
        ConfigService.registerPropertiesChangeListener(subs);
		currentStep=null;
    }
    
    protected void doPost(HttpServletRequest rq, HttpServletResponse rs) throws ServletException, IOException {
		// Every POST fails; GET is not overridden here.
		throw new ServletException(strings[46]);        
    }

    public boolean isPatchApplied(String patchName) throws Exception {

        // Returns true only when a row exists and its first column matches strings[44] ignoring
        // case, which is the same test applyPatches uses.
        ResultSetQuery query = new PatchLookupQuery().prepare();

        query.setString(1, patchName);

        ResultSet rs = query.executeQuery2();

        return rs.next() &&
               rs.getString(1).equalsIgnoreCase(strings[44]);
    }

    protected Object translateException(Throwable th) {
		// Delegates to the engine with its second argument fixed to true.
		return engine.processError(th, true);
    }
    
    protected Object toCommunicationException(Throwable th) {
        // The original error is logged at level 2, and the caller receives a generic exception
        // with a fixed message.
        log.logErrorAt(2, th);
        return new FreedomCommunicationException(strings[10]);
    }

    protected AbstractLogger getLog() {
        return this.log;
    }
    
    protected void logInvocation(String iface, String method, Object[] args) throws Exception  {
        // Runs only when level 2 is loggable; it logs the interface and method, then one line per
        // argument unless the method is listed in quietPatches.
        boolean t=RuntimeState.interruptFlag!=0;
        SessionLogger l=log;
        if(l.isLoggable(2)) {
            log.logMessageAt(2,strings[42]+iface+
                    strings[43]+method+""); 
            if(!quietPatches.contains(method)) {
                for(int i=0;i<args.length;i++) {
                    l.logMessageAt(2, describeArgument(args[i]));
                    if(t)
                        break;
                }
            }
        }
    }
    
    private void captureServerName(HttpServletRequest rq) {
	    // Stores the request's server name in the static DatabaseType.driverName.
	    DatabaseType.driverName=rq.getServerName();
    }
    
    protected void logResult(String subsystem, String method, Object result) throws Exception {
    	// For a quiet method, strings[50] is logged in place of the result.
    	if(log.isLoggable(2)) {
	        if(quietPatches.contains(method)) {
    	    	log.logMessageAt(2,strings[50]);
    	    	if(RuntimeState.interruptFlag==0)
    	    	    return;
    	    }
 	    	log.logMessageAt(2,strings[49]+describeArgument(result));
            
        }
    }

	private String describeArgument(Object o) {
	    // Builds a prefix from the class name, then adds the length for Object[], int[] and
	    // long[], the username for a UserKey, and toString otherwise. For example, a 3-element
	    // int[] gives strings[1], then "[I", then strings[3], then "3" and strings[2]; other
	    // primitive arrays fall through to toString.
	    boolean t=RuntimeState.interruptFlag!=0;
        if(o==null) return strings[0];
        String arg=strings[1]+o.getClass().getName()+strings[3];
        if (o instanceof Object[]) {
            Object[] o2 = (Object[]) o;
            arg+=o2.length+strings[2];
            if(!t)
                return arg;
        }
        if (o instanceof int[]) {
            int[] o2 = (int[]) o;
            arg+=o2.length+strings[2];
            if(!t)
                return arg;
        }
        if (o instanceof long[]) {
            long[] o2 = (long[]) o;
            arg+=o2.length+strings[2];
            if(!t)
                return arg;
        }
        if(o instanceof UserKey) {
            UserKey pt=(UserKey) o;
            arg+=pt.username;
            if(!t)
                return arg;
        }
        arg+=o.toString();
        return arg;
	}
	
	public static void shutdownInstance() {
	    // Requires init to have run; otherwise instance is null.
	    instance.destroy();
	}
	
    public static FreedomServlet getInstance() {
        return instance;
    }

    /**
     * Undo the actions carried out in {init()}.
     */

    public void destroy() {
        // Shuts down in order: timer, engine, database refresh, handlers in reverse order, the
        // strings[6] update unless a schema is pending, database shutdown, thread dump and
        // listener shutdown. Nothing runs when log is null, and any Throwable stops the remaining
        // steps.
        boolean t=RuntimeState.interruptFlag!=0;
        engine.status = 3;
        if (log != null) {
            log.logMessageAt(133,strings[7]);
            try {
                engine.getTimer().cancel();
                engine.destroy();
                DatabaseManager.refresh();
                if (instances != null) {
                    // Reversing in place makes the handler created last the first to be destroyed;
                    // a failing handler is logged and the loop moves on to the next.
                    Collections.reverse(instances);
                    for (Iterator i = instances.iterator(); i.hasNext(); ) {
                        try {
                            com.welrelor.freedom.api.Service s =(com.welrelor.freedom.api.Service) i.next();
                            log.logMessageAt(2, 
                                    strings[9]+s.getClass().getName()+
                                	strings[8]);
                            s.destroy();
                            log.logMessageAt(2,strings[5]);
                        } catch (Exception ex) {
                            log.logErrorAt(0, ex);
                            if(t)
                                break;
                        }
                    }
                }
                if(!dbSchemaPending) {
	    		    DatabaseManager.flushQueue(2);
	                NamedStatement updateLastInstance =
	            	    new NamedStatement(strings[6]);
	                updateLastInstance.prepare().executeUpdate2();
	    		    DatabaseManager.resumeQueue();
                }
    		    DatabaseManager.shutdown();
                // The thread dump is logged at level 2 so that threads still alive after database
                // shutdown are visible.
                log.logMessageAt(2, ThreadDumper.dump());
                log.logMessageAt(133, strings[4]);
                LogListener listener = log.listener;
                if (listener != null) {
                    listener.shutdown();
                }
            } catch (Throwable t2) {
                log.logErrorAt(0, t2);
            } 
        }
    }
	
    /**
     * Method names whose argument and result values are not logged.
     */
    private static Set quietPatches=new HashSet();
    
    /**
     * Returns the argument's characters; for an input shorter than two characters the first
     * character is XORed with 'd' before unscrambleString runs its own pass.
     */
    private static char[] toScrambledChars(String prefix) {
        char[] chars=prefix.toCharArray();
        if(chars.length<2) {
            chars[0]^='d';
        }
        return chars;
    }
    
    /**
     * Reverses the XOR scrambling of a constant string and interns the result.
     * @param scrambled
     * @return a string
     */
    private static String unscrambleString(char[] scrambled) {
    // The key depends only on the position modulo 5, so position 7 uses the same key as position
    // 2; the array passed in is overwritten in place.
    char[] chars=scrambled;
    char ch;
    int key;
    int len=chars.length;
    for(int i=0;i<len;i++) {
        ch=chars[i];
        switch(i%5) {
            case 0:
                key='P';
                break;
            case 1:
                key='R';
                break;
            case 2:
                key=13;
                break;
            case 3:
                key='D';
                break;
            default:
                key='d';
                break;
        }
        ch=(char) (ch ^ key);
        chars[i]=ch;
    }
    return new String(chars).intern();
}
    
    static {
        // Static initialization runs in textual order, so this block must stay after the
        // quietPatches initializer or it would add to a null set.
        quietPatches.add( unscrambleString(toScrambledChars("")));
        quietPatches.add( unscrambleString(toScrambledChars("")));
        quietPatches.add( unscrambleString(toScrambledChars("")));
        quietPatches.add( unscrambleString(toScrambledChars("")));
        quietPatches.add( unscrambleString(toScrambledChars("")));
        quietPatches.add( unscrambleString(toScrambledChars("")));
        quietPatches.add( unscrambleString(toScrambledChars("")));
    }
    
    /**
     * The SQL text is computed once at class initialization; isPatchApplied binds the patch name
     * as its one parameter.
     */
    private class PatchLookupQuery extends StatementBase {
        private static String sql5 =
            decodeLookupString(decodeChars(""));
        
        @Override
        protected String buildSql() throws Exception {
            return sql5;
        }
    }
	
    /**
     * The SQL text is computed once at class initialization; applyPatches binds the patch class
     * name as parameter 1.
     */
    private class PatchInsertQuery extends NamedStatementBase {
        private static String sql6 =
            decodeString(decodeInsertChars(""));
        
        @Override
        protected String buildSql() throws Exception {
            return sql6;
        }
    }
    
    /**
     * First step of decoding the lookup query text.
     */
    private static char[] decodeChars(String s) {
    // An input shorter than two characters gets its first character XORed with 120 before
    // decodeLookupString runs.
    char[] chars=s.toCharArray();
    if(chars.length<2) {
        chars[0]^=120;
    }
    return chars;
}

    /**
     * First step of decoding the insert statement text.
     */
    private static char[] decodeInsertChars(String s) {
    // An input shorter than two characters gets its first character XORed with 10 before
    // decodeString runs.
    char[] chars=s.toCharArray();
    if(chars.length<2) {
        chars[0]^=10;
    }
    return chars;
}
    
    /**
     * Translates the XOR encoded insert statement back into an interned String.
     */
private static String decodeString(char[] e) {
    // Uses the same position-modulo-5 key cycle as unscrambleString, with its own keys, and
    // overwrites the array in place.
    int n=e.length;
    char ch;
    int ey;
    for(int i=0;i<n;i++) {
        ch=e[i];
        switch(i%5) {
            case 0:
                ey='4';
                break;
            case 1:
                ey=':';
                break;
            case 2:
                ey='h';
                break;
            case 3:
                ey='G';
                break;
            default:
                ey=10;
                break;
        }
        ch=(char) (ch ^ ey);
        e[i]=ch;
    }
    return new String(e).intern();
}

    /**
     * Translates the XOR encoded lookup query back into an interned String.
     */
private static String decodeLookupString(char[] e) {
    // Uses the same position-modulo-5 key cycle as unscrambleString, with its own keys, and
    // overwrites the array in place.
    int n=e.length;
    char ch;
    int ey;
    for(int i=0;i<n;i++) {
        ch=e[i];
        switch(i%5) {
            case 0:
                ey=43;
                break;
            case 1:
                ey=84;
                break;
            case 2:
                ey=42;
                break;
            case 3:
                ey=74;
                break;
            default:
                ey=120;
                break;
        }
        ch=(char) (ch ^ ey);
        e[i]=ch;
    }
    return new String(e).intern();
}
	
}
