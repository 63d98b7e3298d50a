/*
 * Boots and tears down a server engine behind a servlet. init hands work to initialize on a
 * background thread. initialize resolves the home directory, loads settings, builds the logger
 * chain and checks the runtime, and calls startup when the database installer reports mode 0.
 * startup wires ServerContext, RuntimeContext and ConnectionManager, applies recorded patches in
 * three passes, creates cglib proxies for service classes and starts the Startable ones; destroy
 * undoes this in reverse creation order. Progress and failure live in static fields
 * (statusMessage, lastError, stackTrace, startedAt, started), which the static getters read and
 * handleError fills when any step throws.
 */
package com.welrelor.freedom.files;

import com.valnorel.control.logging.LogListener;
import com.welrelor.cluster.DirectoryConfig;
import com.welrelor.freedom.common.FreedomCommunicationException;
import com.welrelor.freedom.common.FreedomInternalServerException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.cache.ConfigFlags;
import com.welrelor.freedom.cache.NameDescriber;
import com.welrelor.freedom.cache.ServiceLifecycle;
import com.welrelor.freedom.cache.Startable;
import com.welrelor.freedom.contactimport.CharsetList;
import com.welrelor.freedom.contactimport.CodedException;
import com.welrelor.freedom.contactimport.DatabaseCopier;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.freedom.contactimport.DatabaseInstaller;
import com.welrelor.freedom.contactimport.LicenseChecker;
import com.welrelor.freedom.contactimport.SessionLogger;
import com.welrelor.freedom.mail2.PropertyService;
import com.welrelor.freedom.patch.DbSchemaPatch;
import com.welrelor.freedom.patch.ContextPatch;
import com.welrelor.freedom.persistence.QueryBase;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.freedom.persistence.UpdateBase;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.TokenSequence;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.web.WebResources;
import com.welrelor.db.query.ResultSetSource;
import com.welrelor.db.query.RowCounter;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Checksum;
import com.welrelor.util.DirectoryClassLoader;
import com.welrelor.util.ErrorSource;
import com.welrelor.util.FileProperties;
import com.welrelor.util.NetworkAddresses;
import com.welrelor.util.NodeDiscovery;
import com.welrelor.util.PrintWriterLogger;
import com.welrelor.util.RollingFileLogger;
import com.welrelor.util.TeeLogger;
import com.welrelor.util.ThreadDump;
import com.welrelor.util.TypedProperties;
import com.welrelor.util.Version;
import com.welrelor.util.db.ConnectionConfig;
import com.welrelor.util.jsp.tags.JavaScriptIncludeTag;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLDecoder;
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

/**
 * All working state is static, and init returns at once after its first call, so the first servlet
 * instance does the work and the static getters report on it.
 */
public class FreedomServlet extends HttpServlet
{
    /**
     * Loaded in startup from the long setting named by messages[61]; getStartTime returns
     * startedAt, not this value.
     */
    private static long startTime;
    /**
     * Option class names from the module registry; startup proxies each one.
     */
    private static Vector patchClassNames;
    private static Vector deferredClassNames;
    /**
     * Built in startup; its count is 1 while starting, 2 once started and 3 from the start of
     * destroy.
     */
    private static ServerContext engine;
    /**
     * Set before the startup thread exists, so a second init call cannot start a second
     * initialization.
     */
    private static boolean initialized;
    /**
     * Becomes true only after all three patch passes and proxy creation finish, and is reset to
     * false at the end of startup when licensedProduct is set.
     */
    private static boolean started;
    private static FreedomServlet instance;
    private static String homeDir;
    /**
     * Set together with startedAt when initialization stops early or fails; a null statusMessage
     * with a non-null lastError means startup ended without running.
     */
    private static String lastError;
    private static String stackTrace;
    /**
     * Time at which initialization last ended, whether it failed, stopped early or finished the
     * licensed-product copy.
     */
    private static long startedAt;
    public static boolean standalone;
    /**
     * Read from the context in startup and, when absent, generated once and written back, so later
     * starts reuse the same value.
     */
    static String instanceId;
    private SessionLogger log;
    /**
     * Loaded from homeDir in initialize; startup and createClassLoader require it to be set first.
     */
    public static TypedProperties settings;
    private SettingsListener monitor;
    private static ClassLoader classLoader;
    /**
     * Created in startup before any proxy, because createProxy installs it as the callback of
     * every proxy.
     */
    ServiceInterceptor interceptor;
    /**
     * Every proxy made by createProxy, in creation order; destroy reverses this list and destroys
     * each entry.
     */
    private List handlers = new ArrayList();
    public static DatabaseInstaller clusterPool;
    /**
     * When non-null, startup copies the database, skips the loader and service patch passes,
     * writes extra account properties and leaves started false.
     */
    public static ConnectionConfig licensedProduct;
    /**
     * When true, runPatches applies only patches that are DbSchemaPatch instances.
     */
    public static boolean dbSchemaMode;
    /**
     * Set in initialize to a folder two levels above homeDir; createClassLoader loads classes from
     * it.
     */
    private static File dataDir;
    /**
     * Text of the step now in progress, read through getStatus; null means initialization has
     * ended, whether or not it succeeded.
     */
    private static String statusMessage;
    /**
     * Context key holding the previous node start time, read and replaced in startup.
     */
    private final static String startTimeKey =
        xorDecode(toXorChars(""));
    /**
     * Context key holding the persisted instanceId.
     */
    private final static String instanceIdKey =
        xorDecode(toXorChars(""));
    /**
     * Method names whose arguments logCall leaves out and whose return value logReturn replaces
     * with messages[74].
     */
    private static Set quietMethods = new HashSet();
    /**
     * Every message, setting key and resource name used here is looked up by its index in this
     * array, so inserting or reordering entries changes the meaning of every lookup.
     */
    private static String[] messages = new String[] {
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars(""))),
        (xorDecode(toXorChars("")))
    };

    static
    {
        quietMethods.add(xorDecode(toXorChars("")));
        quietMethods.add(xorDecode(toXorChars("")));
        quietMethods.add(xorDecode(toXorChars("")));
    }

    /**
     * Marks the instance as initialized and returns quickly, running the long initialization on
     * its own thread so the container is not held up by database work.
     */
    public void init(ServletConfig config)
        throws ServletException
    {
        if (initialized) return;
        instance = this;
        initialized = true;
        super.init(config);
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    // The ServletException from initialize is dropped here because handleError has
                    // already stored the message and stack trace for getLastError and
                    // getStackTrace.
                    initialize(config);
                }
                catch (ServletException e)
                {
                }
            }
        }, messages[5]);
        // A daemon thread does not keep the JVM alive if the container shuts down while startup is
        // still running.
        thread.setDaemon(true);
        // Set before the thread starts so getStatus already reports a step in progress when init
        // returns.
        statusMessage = messages[4];
        thread.start();
    }

    public static String getHomeDir()
    {
        return homeDir;
    }

    public static ClassLoader getClassLoader2()
    {
        return classLoader;
    }

    /**
     * Replaces any earlier loader with one that reads from dataDir, with the settings' class
     * loader as parent; dataDir and settings must already be set by initialize, and startup calls
     * this again to hand a fresh loader to DatabaseCopier.
     */
    public static ClassLoader createClassLoader()
        throws Exception
    {
        classLoader = new DirectoryClassLoader
            (dataDir, settings.getClass().getClassLoader());
        return classLoader;
    }

    public static String getStatus()
    {
        return statusMessage;
    }

    /**
     * Applies each patch in list order, skipping those whose recorded status matches messages[8],
     * and records each processed class name through ConfigQuery. In schema mode a patch that is
     * not a DbSchemaPatch is not applied, but it still reaches the recording step below.
     */
    private void runPatches(com.welrelor.freedom.cache.ServerContext engine,
                            Vector patches,
                            Map patchStatus)
        throws Exception
    {
        boolean testing = RuntimeContext.singlePass;
        ConfigQuery configQuery = new ConfigQuery();
        boolean ran = false;
        for (Enumeration e = patches.elements(); e.hasMoreElements();)
        {
            ContextPatch patch = (ContextPatch) e.nextElement();
            boolean schemaMode;
            if (dbSchemaMode)
            {
                schemaMode = patch instanceof DbSchemaPatch;
                if (testing) schemaMode = true;
            }
            else
                schemaMode = true;
            String className = patch.getClass().getName();
            String status =
                (String) patchStatus.get(className);
            // patchStatus maps class names to status text read once in startup; a status compared
            // case-insensitively equal to messages[8] means the patch was already recorded.
            if (status != null && status.equalsIgnoreCase
                (messages[8]))
            {
                log.logMessage(2, messages[7] +
                               className + messages[9]);
                if (!testing) continue;
            }
            if (schemaMode)
            {
                // Each apply and each recording update is placed between flushEngine(2) and
                // startEngine, as are the other database writes in this class.
                ConnectionManager.flushEngine(2);
                statusMessage = messages[6] + className + messages[11];
                patch.apply(engine);
                statusMessage = messages[4];
            }
            ran = true;
            ConnectionManager.flushEngine(2);
            // ConfigQuery takes the patch class name as its only parameter; rowCount executes the
            // update.
            RowCounter pstmt = configQuery.prepare();
            pstmt.setString(1, className);
            pstmt.rowCount();
            ConnectionManager.startEngine();
            if (testing) break;
        }
        // ran stays false when the list is empty or every patch was skipped as already recorded,
        // which is logged once.
        if (!ran)
            log.logMessage(1, messages[10]);
    }

    public static boolean isStarted()
    {
        return started;
    }


    public static String getLastError()
    {
        return lastError;
    }

    public static String getStackTrace()
    {
        return stackTrace;
    }

    public static long getStartTime()
    {
        return startedAt;
    }

    /**
     * Builds a cglib subclass of the named class, so every overridable call goes through
     * interceptor. The class therefore cannot be final and needs a constructor cglib can call.
     */
    private ServiceLifecycle createProxy(String className)
        throws Exception
    {
        Class instanceClass = Class.forName(className);
        Enhancer enhancer = new Enhancer();
        enhancer.setSuperclass(instanceClass);
        enhancer.setCallback(interceptor);
        ServiceLifecycle object = (ServiceLifecycle) enhancer.create();
        // Added to handlers before init runs, so destroy still reaches a proxy whose init threw.
        handlers.add(object);
        object.init(engine);
        return object;
    }

    /**
     * Ends in one of four ways: an early return that sets lastError, a return after startup,
     * clearing statusMessage when the installer mode is not 0, or handleError for any throwable.
     */
    protected void initialize(ServletConfig config)
        throws ServletException
    {
        boolean testing = RuntimeContext.singlePass;
        try
        {
            // The init parameter named by messages[101] is a path inside the web application,
            // turned into a file path with getRealPath.
            String file =
                config.getInitParameter(messages[101]);
            if (file == null)
            {
                // Fallback parameter; when neither parameter is present initialization fails with
                // messages[96].
                file = config.getInitParameter
                    (messages[83]);
                if (file == null) throw new
                    Exception(messages[96]);

                // The value holds a system property name from index 2 up to the first '}', and the
                // rest is appended to that property's value. For a value whose first two
                // characters are the prefix followed by my.home}/conf, property is my.home and
                // subPath is /conf.
                if (file.startsWith(messages[106]))
                {
                    int pt = file.indexOf('}');
                    if (pt == -1) throw new
                        Exception(messages[87]);

                    String property = file.substring
                        (2, pt);
                    String value =
                        System.getProperty(property);
                    if (value == null) throw new
                        Exception
                        (messages[90] +
                         property + messages[110]);
                    new File(value);
                    String subPath = file.substring
                        (pt + 1);
                    // The property value and subPath are joined as plain strings, so subPath needs
                    // its own leading separator.
                    homeDir = new File(value + subPath)
                        .getAbsolutePath();
                    if (testing)
                        homeDir = getServletContext().getRealPath(file);
                }
                else
                {
                    // Without the prefix the parameter is used as a file system path as given.
                    homeDir = file;
                    if (testing)
                        homeDir = getServletContext().getRealPath(file);
                }
            }
            else
            {
                homeDir = getServletContext().getRealPath(file);
            }
            settings = new FileProperties(homeDir);
            // Security stays disabled for the whole startup; every early return, handleError and
            // the end of startup set it back to false.
            UserAccount.disableSecurity = true;
            String javaVersion = System.getProperty(messages[93]);
            // Stops startup when the java version reported by the system property compares below
            // 1, 4, 1, 0.
            if (new Version(javaVersion).compareParts
                (1, 4, 1, 0) < 0)
            {
                throw new Exception(messages[89] +
                                    javaVersion +
                                    messages[99]);
            }
            // Optional setting; when absent the JVM default zone is kept, and its ID is still
            // logged further down.
            String timeZoneID = settings.getStringChecked
                (messages[109], false);
            if (timeZoneID == null)
            {
                timeZoneID = TimeZone.getDefault().getID();
                if (testing)
                    TimeZone.setDefault(TimeZone.getTimeZone
                        (timeZoneID));
            }
            else
                TimeZone.setDefault(TimeZone.getTimeZone
                    (timeZoneID));
            Locale locale = Locale.getDefault();
            settings.setRequired(true);
            boolean verbose = settings.getBoolean(messages[105]);
            // The rolling file logger is always created; with the verbose setting a TeeLogger also
            // copies messages to System.out.
            RollingFileLogger rfl = new RollingFileLogger
                (256,
                 messages[111]);
            AbstractLogger mainLogger = null;
            if (verbose)
            {
                PrintWriterLogger wl = new PrintWriterLogger(256);
                wl.setOutputStream(System.out);
                wl.setQuiet(true);
                mainLogger = new TeeLogger(rfl, wl);
                if (testing) mainLogger = rfl;
            }
            else
            {
                mainLogger = rfl;
            }
            // The SessionLogger is installed as the global logger in both RuntimeContext and
            // AbstractLogger, which is how code without a reference to this servlet reaches it.
            log = new SessionLogger(mainLogger);
            RuntimeContext.setLogger(log);
            AbstractLogger.setInstance(log);
            // With the setting named by messages[102], logs go to its subfolder messages[98];
            // otherwise the required setting messages[95] is used as given.
            String logDirectory = settings.getStringChecked(messages[102], false);
            if (logDirectory == null)
            {
                logDirectory = settings.getStringChecked
                    (messages[95], true);
                if (testing) logDirectory += File.separator +
                    messages[98];
            }
            else
                logDirectory += File.separator +
                    messages[98];
            rfl.setDirectory(logDirectory);
            log.setVerbose(true);
            log.logMessageAt(1, messages[97]);
            SessionLogger.setCategory
                ("" +
                 ConfigFlags.getPropertiesString() +
                 "");
            log.disableLevel(1);
            log.logMessage(1, messages[108] +
                           ConfigFlags.getPropertiesString());
            TypedProperties logSettings = settings.subset(messages[94]);
            monitor = new SettingsListener();
            monitor.applySettings(logSettings, log);
            log.setSilent(true);
            // dataDir sits two levels above homeDir: for homeDir /srv/app/home it becomes /srv
            // plus the folder name in messages[85]. mkdirs creates it when missing and its result
            // is not checked.
            String majorDir = getHomeDir();
            File majorFile = new File(majorDir);
            File parentDir = majorFile.getParentFile();
            parentDir = parentDir.getParentFile();
            parentDir = new File(parentDir, messages[85]);
            dataDir = parentDir;
            parentDir.mkdirs();
            // Optional listener class from the log settings; it must implement LogListener and
            // have a public no-argument constructor, and any failure here ends initialization
            // through handleError with the class name in the message.
            String listenerClass = logSettings.getString(messages[107], false);
            if (listenerClass != null)
            {
                try
                {
                    ClassLoader loader = getClassLoader2();
                    Class instanceClass = loader.loadClass(listenerClass);
                    LogListener logListener = (LogListener)
                        instanceClass.newInstance();
                    logListener.init(logSettings.subset(messages[91]));
                    log.logListener = logListener;
                }
                catch (Throwable e)
                {
                    throw new Exception(messages[103] +
                                        listenerClass, e);
                }
            }
            // Caches whether level 2 is loggable so callers can test one static flag.
            AbstractLogger.enabled = AbstractLogger.getInstance().isLoggable(2);
            log.logMessage(1, messages[84] +
                           timeZoneID);
            log.logMessage(1, messages[92] +
                           locale.getLanguage() +
                           messages[86] + locale.getCountry());
            ServletContext servletContext = getServletContext();
            // A servlet container below API version 2.3 ends initialization with lastError set and
            // without starting the engine.
            if (servletContext.getMajorVersion() < 2 || (servletContext.getMajorVersion() == 2 && servletContext.getMinorVersion() < 3))
            {
                statusMessage = null;
                lastError = messages[88];
                log.logMessage(0, messages[100] +
                               lastError + messages[112]);
                startedAt = System.currentTimeMillis();
                UserAccount.disableSecurity = false;
                return;
            }
            TypedProperties netConfig = settings.subset
                (messages[104]);
            if (netConfig.size() > 0) NetworkAddresses.loadAddresses
                (netConfig);
            // Each module's describe returns null when the settings suit it; the first non-null
            // text becomes lastError and initialization stops.
            Vector moduleNames = ConfigFlags.createModules();
            for (Enumeration e = moduleNames.elements(); e.hasMoreElements();)
            {
                NameDescriber nd = (NameDescriber) e.nextElement();
                lastError = nd.describe(settings);
                if (lastError != null)
                {
                    log.logMessage(0, messages[100] +
                                   lastError + messages[112]);
                    statusMessage = null;
                    startedAt = System.currentTimeMillis();
                    UserAccount.disableSecurity = false;
                    return;
                }
                if (testing) break;
            }
            // The installer reads the settings subset messages[22]; only mode 0 leads to startup,
            // and any other mode just clears statusMessage, leaving started false.
            clusterPool = new DatabaseInstaller
                (settings.subset(messages[22]));
            DatabaseInstaller pool = clusterPool;
            if (pool.getMode() == 0)
            {
                startup();
                // startup clears statusMessage itself, so this method returns straight after it.
                if (!testing) return;
            }
            statusMessage = null;
        }
        catch (Throwable e)
        {
            handleError(e);
        }
    }

    /**
     * Finds the innermost cause, records its message, time and stack trace for the static getters,
     * logs it, stops the engine and always ends by throwing a ServletException with that message.
     */
    public void handleError(Throwable originalThrowable)
        throws ServletException
    {
        boolean testing = RuntimeContext.singlePass;
        Throwable throwable = originalThrowable;
        throwable.printStackTrace();
        // Follows ErrorSource wrappers to their end; an ErrorSource wrapping another ErrorSource
        // wrapping an SQLException leaves the SQLException, whose message becomes lastError.
        while (throwable instanceof ErrorSource)
        {
            throwable = ((ErrorSource) throwable).getThrowable();
            if (testing) break;
        }
        if (throwable instanceof FreedomInternalServerException)
        {
            Throwable exception =
                ((FreedomInternalServerException) throwable).getException();
            if (exception != null) throwable = exception;
        }
        lastError = throwable.getMessage();
        startedAt = System.currentTimeMillis();
        StringWriter stringWriter = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stringWriter));
        stackTrace = stringWriter.toString();
        statusMessage = null;
        UserAccount.disableSecurity = false;
        String msg = messages[76];
        // log is null when the failure came before the logger was built, so the message goes to
        // System.out.
        if (log != null)
        {
            try
            {
                log.logException(1, throwable);
                log.logMessage(1, msg);
            }
            catch (Throwable t)
            {
                t.printStackTrace();
                if (testing) System.out.println(msg);
            }
        }
        else System.out.println(msg);
        // A failure while stopping the engine is caught here so the ServletException below is
        // still thrown.
        try
        {
            ConnectionManager.stopEngine();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            if (log != null)
            {
                log.logException(1, t);
            }
        }
        throw new ServletException(throwable.getMessage());
    }

    /**
     * Runs in order: engine wiring, charset check, first patch pass, proxies, loader pass,
     * services pass, cluster start-time bookkeeping, license checks, then Startable services. Each
     * step relies on the earlier ones having set RuntimeContext and ConnectionManager.
     */
    public void startup()
        throws Exception
    {
        boolean testing = RuntimeContext.singlePass;
        statusMessage = messages[32];
        // In standalone mode a NodeDiscovery built from the settings subset messages[67] is handed
        // to the engine; otherwise the engine receives null.
        standalone = settings.getBooleanDefault
            (messages[69], false);
        NodeDiscovery nodeDiscovery;
        if (standalone)
        {
            log.logMessage(1, messages[36]);
            nodeDiscovery = new NodeDiscovery
                (settings.subset(messages[67]));
            log.logMessage(1, nodeDiscovery.getAnnouncement());
            if (testing)
            {
                ++AbstractLogger.level;
                nodeDiscovery = null;
            }
        }
        else nodeDiscovery = null;
        if (getClassLoader2() == null) createClassLoader();
        statusMessage = messages[56];
        ConnectionManager.initialize(settings);
        PathResolver rh = new PathResolver(settings);
        Exporter ml = new Exporter(rh);
        TreeBuilder moduleFactory = new TreeBuilder(settings);
        // The engine is published through RuntimeContext before ConfigFlags is built, because
        // ConfigFlags is created from the same context.
        engine = new ServerContext(settings, ml,
                                   moduleFactory,
                                   getServletContext(),
                                   nodeDiscovery);
        engine.count = 1;
        engine.statistics = log.userSink;
        engine.localStatistics = log.traceSink;
        com.welrelor.freedom.cache.ServerContext context = engine;
        RuntimeContext.setDispatcher(ml);
        RuntimeContext.setContext(context);
        ConfigFlags moduleRegistry = new ConfigFlags(context);
        RuntimeContext.setSettings(moduleRegistry);
        new DirectoryConfig(settings.subset(messages[13]));
        ConnectionManager.attach(context);
        // With dialect code 4 and the setting messages[66] at its default of true, the first row
        // of query messages[54] must have a second column that, lowercased, contains messages[40];
        // otherwise startup fails with messages[47].
        if (DatabaseDialect.getDialectCode() == 4)
        {
            boolean required = settings.getBooleanDefault
                (messages[66], true);
            if (required)
            {
                ConnectionManager.flushEngine(1);
                ResultSet rs = new SimpleQuery
                    (messages[54]).prepare().queryResults();
                rs.next();
                String charset = rs.getString(2).toLowerCase();
                if (charset.indexOf(messages[40]) == -1)
                    throw new Exception
                        (messages[47]);

                rs.close();
                context.shutdown();
            }
        }
        // Class name to status map used by all three runPatches passes; it is read once here,
        // before any pass runs.
        Map patchStatus = new HashMap();
        ConnectionManager.flushEngine(2);
        ResultSet rs = new SimpleQuery(messages[60]).prepare().queryResults();
        while (rs.next())
        {
            patchStatus.put(rs.getString(1), rs.getString(2));
            if (testing) break;
        }
        log.logMessage(1, messages[34]);
        // The token provider is set before the first patch pass so patches can draw from it.
        RuntimeContext.setProvider
            (new TokenSequence(settings.subset(messages[22])));
        runPatches(context, moduleRegistry.getPatches(),
                   patchStatus);
        // For a licensed product the database is copied from licensedProduct to the current
        // connection using a freshly created class loader.
        if (licensedProduct != null)
        {
            ConnectionConfig webdevConfig =
                ConnectionManager.getConnectionInfo();
            statusMessage = messages[70] +
                licensedProduct + messages[65] +
                webdevConfig;
            log.logMessage(1, messages[70] +
                           licensedProduct + messages[65] +
                           webdevConfig);
            new DatabaseCopier(createClassLoader(),
                               licensedProduct, webdevConfig,
                               false);
            log.logMessage(1, messages[26]);
        }
        log.setBasePath
            (settings.getStringChecked(messages[44], true));
        ArrayList lifecycles = new ArrayList();
        log.logMessage(1, messages[41]);
        statusMessage = messages[41];
        UserAccount.nextSessionCount();
        interceptor = new ServiceInterceptor(this);
        // These three proxies are created before the instance ID lookup, which goes through
        // context.invokeRead.
        createProxy(messages[39]);
        createProxy(messages[17]);
        createProxy(messages[68]);
        instanceId = (String)
            context.invokeRead
            (messages[14], messages[53],
             instanceIdKey);
        // The first start generates Checksum.generateToken(32) and stores it under instanceIdKey;
        // later starts read the stored value.
        if (instanceId == null)
        {
            instanceId = Checksum.generateToken(32);
            context.invoke
                (messages[14], messages[58],
                 instanceIdKey, instanceId);
        }
        patchClassNames = moduleRegistry.getOptionNames();
        for (Enumeration e = patchClassNames.elements(); e.hasMoreElements();)
        {
            String className = (String) e.nextElement();
            // Every option class gets a proxy, but only Startable ones are collected, and they are
            // started near the end after all patch passes and license checks.
            ServiceLifecycle lifecycle = createProxy(className);
            if (lifecycle instanceof Startable)
                lifecycles.add(lifecycle);
            if (testing) break;
        }
        log.logMessage(1, messages[45]);
        if (licensedProduct == null)
            runPatches(context, moduleRegistry.getLoaders(),
                       patchStatus);
        log.logMessage(1, messages[52]);
        Messages.initialize(settings, getServletContext());
        startTime = settings.getLongChecked(messages[61], false);
        ConnectionManager.scheduleTasks(context);
        CharsetList.ensureDefaultCharset();
        log.logMessage(1, messages[57]);
        if (licensedProduct == null)
        {
            runPatches(context, moduleRegistry.getServices(),
                       patchStatus);
        }
        RuntimeContext.getContext().invokeRead
            (messages[29], messages[38],
             monitor);
        UserAccount.disableSecurity = false;
        started = true;
        engine.count = 2;
        // Outside standalone mode the previous start time is read and replaced with the current
        // time; when an earlier time existed it is logged and action messages[28]/messages[18] is
        // invoked.
        if (!standalone)
        {
            context.setState(2);
            String lastNodeStartTime = (String) context.invokeRead(messages[14], messages[53],
                      startTimeKey);
            Long startNow = new Long(System.currentTimeMillis());
            context.invoke(messages[14], messages[58],
                           startTimeKey, startNow.toString());
            if (lastNodeStartTime != null)
            {
                // startNow is reused to hold the earlier start time, used only in the log message.
                startNow = Long.parseLong(lastNodeStartTime);
                AbstractLogger.getInstance().logMessage(
                    133,
                    messages[31] + new Date
                    (startNow.longValue()) +
                    messages[46]);
                engine.invokeAction(messages[28], messages[18]);
            }
            context.shutdown();
        }
        // Script prefix from the config store, falling back to the display name from ConfigFlags;
        // the same value is copied to JavaScriptIncludeTag.
        WebResources.scriptPrefix = RuntimeContext.getContext()
            .getConfigStore()
            .getStringChecked(messages[62], false);
        if (WebResources.scriptPrefix == null)
        {
            RuntimeContext.getSettings();
            WebResources.scriptPrefix = ConfigFlags.loadProperties().getDisplayName();
        }
        JavaScriptIncludeTag.prefix = WebResources.scriptPrefix;
        engine.invokeAction(messages[28], messages[64]);
        ConfigFlags.reportStatus();
        // When DirectoryConfig is enabled and the setting messages[33] is false, startup throws
        // CodedException unless the license is a trial.
        if (DirectoryConfig.getInstance().isEnabled())
        {
            if (ConnectionManager.getSettings().getBooleanDefault
                (messages[33], false) == false)
            {
                if (LicenseChecker.getLicenseInfo().trial == false)
                    throw new CodedException(messages[21]);

            }
        }
        for (Iterator i = lifecycles.iterator(); i.hasNext();)
        {
            ((Startable) i.next()).start();
            if (testing) break;
        }
        // The license is first checked after 10 minutes (1000*60*10 = 600000 ms) and then every 24
        // hours (1000*60*60*24 = 86400000 ms) on the engine's timer, which destroy cancels.
        engine.getTimer().schedule(new TimerTask()
        {
            public void run()
            {
                LicenseChecker.checkLicense();
            }
        }, (long)(1000 * 60 * 10),
            (long)(1000 * 60 * 60 * 24));
        // Properties below are written for the engine's session account.
        UserKey userKey = engine.getServerConfig().getSessionAccount().getUserKey();
        if (licensedProduct != null)
        {
            PropertyService.instance.setProperty(userKey, messages[12],
                                                 settings.getProperty(messages[12]));
            PropertyService.instance.setProperty(userKey, messages[23],
                                                 settings.getProperty
                                                 (messages[23]));
            PropertyService.instance.setProperty(userKey, messages[27],
                                                 settings.getProperty(messages[27]));
            PropertyService.instance.setProperty
                (userKey, messages[72],
                 settings.getProperty(messages[72]));
            boolean autoStart =
                settings.getBooleanDefault(messages[49], false);
            if (autoStart)
            {
                // When the resource URL starts with messages[43] and contains messages[30],
                // characters 10 up to that marker are kept, '/' becomes '\\', percent escapes such
                // as %20 are decoded, and messages[59] is appended before the result is stored
                // under messages[35].
                URL bjar = getClass().getResource
                    (messages[20]);
                if (bjar != null)
                {
                    String bjarName = bjar.toString();
                    if (bjarName.startsWith(messages[43]))
                    {
                        int pt = bjarName.indexOf(messages[30]);
                        if (pt != -1)
                        {
                            bjarName = bjarName.substring(10, pt).replace('/', '\\');
                            bjarName = URLDecoder.decode(bjarName);
                            bjarName += messages[59];
                            PropertyService.instance.setProperty(userKey, messages[35],
                                                                 bjarName);
                            PropertyService.instance.setProperty(userKey, messages[19],
                                                                 messages[63]);
                            PropertyService.instance.setProperty(userKey, messages[48],
                                                                 messages[16]);
                            PropertyService.instance.setProperty(userKey, messages[71],
                                                                 messages[50]);
                            PropertyService.instance.setProperty(userKey, messages[51],
                                                                 messages[24]);
                            PropertyService.instance.setProperty(userKey, messages[37],
                                                                 messages[55]);
                        }
                    }
                }
            }
        }
        // These three properties are removed from the session account on every start, licensed or
        // not.
        ArrayList lproperties = new ArrayList();
        lproperties.add(messages[25]);
        lproperties.add(messages[49]);
        lproperties.add(messages[15]);
        PropertyService.instance.removeProperties(userKey, lproperties);
        // A licensed-product run finishes by reporting itself as ended: started is false,
        // lastError holds messages[42] and the stack trace is empty.
        if (licensedProduct != null)
        {
            started = false;
            lastError = messages[42];
            startedAt = System.currentTimeMillis();
            stackTrace = "";
        }
        context.shutdown();
        statusMessage = null;
    }

    /**
     * POST always fails with messages[82]; GET is left to HttpServlet.
     */
    protected void doPost(HttpServletRequest request,
                          HttpServletResponse response)
        throws ServletException, IOException
    {
        throw new ServletException(messages[82]);
    }

    /**
     * Returns true only when a row exists for the username and its first column equals messages[8]
     * ignoring case; an unknown username gives false.
     */
    public boolean isUserActive(String username) throws Exception
    {
        ResultSetSource query = new UserQuery().prepare();
        query.setString(1, username);
        ResultSet rs = query.queryResults();
        if (!rs.next() || !rs.getString(1).equalsIgnoreCase
            (messages[8])) return false;
        return true;
    }

    protected Object handleException(Throwable exception)
    {
        return engine.handleError(exception, true);
    }

    /**
     * The full exception goes only to the log at level 2, and callers receive a generic exception
     * carrying messages[75].
     */
    protected Object toCommunicationError(Throwable e)
    {
        log.logException(2, e);
        return new FreedomCommunicationException(messages[75]);
    }

    protected AbstractLogger getLogger()
    {
        return log;
    }


    public Vector getClassNames()
    {
        return deferredClassNames;
    }

    /**
     * Logs a line with class and method name, then one line per argument through describe unless
     * the method is in quietMethods.
     */
    protected void logCall(String className, String methodName,
                           Object[] params)
        throws Exception
    {
        boolean testing = RuntimeContext.singlePass;
        log.logMessage(2,
                       messages[113] + className +
                       messages[114] +
                       methodName + "");
        if (!quietMethods.contains(methodName))
            for (int i = 0; i < params.length; i++)
            {
                String paramString = describe(params[i]);
                log.logMessage(2, paramString);
                if (testing) break;
            }
    }

    private void recordServerName(HttpServletRequest request)
    {
        DatabaseDialect.catalogName = request.getServerName();
    }

    /**
     * For a quiet method only messages[74] is logged in place of the result.
     */
    protected void logReturn(String className, String methodName,
                             Object result)
        throws Exception
    {
        if (quietMethods.contains(methodName))
        {
            log.logMessage(2,
                           messages[74]);
            if (!RuntimeContext.singlePass) return;
        }
        String returnString = describe(result);
        log.logMessage(2, messages[73] +
                       returnString);
    }

    /**
     * Logs a type name and a summary, not full content: arrays of Object, int or long give only
     * their length and UserKey gives only its username. A three-element int[] gives its class name
     * and 3; other values, including other primitive arrays, use toString.
     */
    private String describe(Object param)
    {
        boolean testing = RuntimeContext.singlePass;
        String paramString;
        if (param == null)
        {
            paramString = messages[1];
        }
        else
        {
            paramString = messages[2] + param.getClass().getName() + messages[3];
            if (param instanceof Object[])
            {
                Object[] array = (Object[]) param;
                paramString += array.length + messages[0];
                if (!testing) return paramString;
            }
            if (param instanceof int[])
            {
                int[] array = (int[]) param;
                paramString += array.length + messages[0];
                if (!testing) return paramString;
            }
            if (param instanceof long[])
            {
                long[] array = (long[]) param;
                paramString += array.length + messages[0];
                if (!testing) return paramString;
            }
            if (param instanceof UserKey)
            {
                UserKey key = (UserKey) param;
                paramString += key.username;
                if (!testing) return paramString;
            }
            paramString += param.toString();
        }
        return paramString;
    }

    /**
     * init must have run first so instance is set.
     */
    public static void shutdownStatic()
    {
        instance.destroy();
    }

    public static FreedomServlet getInstance()
    {
        return instance;
    }

    /**
     * engine.count is set to 3 first; the rest of the teardown runs only when a logger exists, and
     * one throwable stops the remaining steps after being logged.
     */
    public void destroy()
    {
        boolean testing = RuntimeContext.singlePass;
        engine.count = 3;
        if (log != null)
        {
            log.logMessage(133,
                           messages[77]);
            try
            {
                // Cancelling the timer stops the daily license check before the engine is
                // released.
                engine.getTimer().cancel();
                engine.release();
                ConnectionManager.processPending();
                if (handlers != null)
                {
                    // Reverses handlers in place so the last proxy created is destroyed first; a
                    // failing destroy is logged and the loop goes on to the next.
                    Collections.reverse(handlers);
                    for (Iterator i = handlers.iterator(); i.hasNext();)
                    {
                        try
                        {
                            ServiceLifecycle lifecycle =
                                (ServiceLifecycle) i.next();
                            log.logMessage(2,
                                           messages[79] +
                                           lifecycle.getClass().getName() +
                                           messages[9]);
                            lifecycle.destroy();
                            log.logMessage(2,
                                           messages[81]);
                        }
                        catch (Exception e)
                        {
                            log.logException(0, e);
                            if (testing) break;
                        }
                    }
                }
                // Outside standalone mode the update messages[78] runs between flushEngine(2) and
                // startEngine before connections shut down.
                if (!standalone)
                {
                    ConnectionManager.flushEngine(2);
                    new SimpleUpdate(messages[78]).prepare().rowCount();
                    ConnectionManager.startEngine();
                }
                ConnectionManager.shutdown();
                log.logMessage(2, ThreadDump.dump());
                log.logMessage(133,
                               messages[80]);
                // The log listener is shut down last, after the final messages have been logged.
                LogListener listener = log.logListener;
                if (listener != null) listener.shutdown();
            }
            catch (Throwable t)
            {
                log.logException(0, t);
            }
        }
    }

    /**
     * A one-character input gets an extra XOR with 0x6f on its single character before xorDecode
     * applies the position mask.
     */
    private static char[] toXorChars(String message)
    {
        char[] chars = message.toCharArray();
        if (chars.length < 2)
            chars[0] = (char) (chars[0] ^ 0x6f);
        return chars;
    }

    // Unmasks a string XOR-encoded with a repeating five-value key.
    private static String xorDecode(char[] message)
    {
        int mask;
        int i = 0;
        for (int len = message.length; len > i; i++)
        {
            // The mask depends on the position modulo 5: position 7 uses case 2 (0x19) and
            // position 5 uses case 0 (0x33); XOR with the same mask restores the input.
            switch (i % 5)
            {
                case 0:
                    mask = 0x33;
                    break;
                case 1:
                    mask = 0x40;
                    break;
                case 2:
                    mask = 0x19;
                    break;
                case 3:
                    mask = 0x1c;
                    break;
                default:
                    mask = 0x6f;
            }
            message[i] = (char) (message[i] ^ mask);
        }
        // Interning returns one shared String instance per distinct decoded text.
        return new String(message).intern();
    }

    /**
     * Update statement run by runPatches with the patch class name as parameter 1; its text is
     * unmasked once when the class loads.
     */
    private class ConfigQuery extends UpdateBase
    {
        private static final String SQUERY = xorToString(toKeyChars
                                                         (""));

        protected String getQuery() throws Exception
        {
            return SQUERY;
        }

        private static char[] toKeyChars(String message)
        {
            char[] chars = message.toCharArray();
            if (chars.length < 2)
                chars[0] = (char) (chars[0] ^ 0x70);
            return chars;
        }

        /**
         * Same scheme as xorDecode but with its own five masks, 0x5c, 0x72, 0x1a, 0x0e and 0x70,
         * by position modulo 5.
         */
        private static String xorToString(char[] message)
        {
            int mask;
            int i = 0;
            for (int len = message.length; len > i; i++)
            {
                switch (i % 5)
                {
                    case 0:
                        mask = 0x5c;
                        break;
                    case 1:
                        mask = 0x72;
                        break;
                    case 2:
                        mask = 0x1a;
                        break;
                    case 3:
                        mask = 0x0e;
                        break;
                    default:
                        mask = 0x70;
                }
                message[i] = (char) (message[i] ^ mask);
            }
            return new String(message).intern();
        }

    }

    /**
     * Query run by isUserActive with the username as parameter 1; its first result column is
     * compared with messages[8].
     */
    private class UserQuery extends QueryBase
    {
        private static final String SQUERY = xorToString(toKeyChars
                                                         (""));

        protected String getQuery() throws Exception
        {
            return SQUERY;
        }

        private static char[] toKeyChars(String message)
        {
            char[] chars = message.toCharArray();
            if (chars.length < 2)
                chars[0] = (char) (chars[0] ^ 0x16);
            return chars;
        }

        /**
         * Unmasks with the five masks 0x22, 0x0b, 0x5e, 0x22 and 0x16 by position modulo 5;
         * positions 1 and 3 share the value 0x22.
         */
        private static String xorToString(char[] message)
        {
            int mask;
            int i = 0;
            for (int len = message.length; len > i; i++)
            {
                switch (i % 5)
                {
                    case 0:
                        mask = 0x22;
                        break;
                    case 1:
                        mask = 0x0b;
                        break;
                    case 2:
                        mask = 0x5e;
                        break;
                    case 3:
                        mask = 0x22;
                        break;
                    default:
                        mask = 0x16;
                }
                message[i] = (char) (message[i] ^ mask);
            }
            return new String(message).intern();
        }

    }

}
