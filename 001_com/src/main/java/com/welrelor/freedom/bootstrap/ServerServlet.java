/*
 * Boots the server inside the servlet container, then serves remote service calls through the
 * ServiceServlet base class. Only the first init call runs loadConfig. It resolves and reads the
 * configuration file, builds the logging chain, validates the configuration and connects the
 * embedded database. It then registers the shared context in ServiceRegistry and interleaves three
 * rounds of database patches with service initialization before starting the startable modules.
 * The outcome is kept in static fields exposed by static getters, so failure details stay readable
 * after init throws; destroy stops services and the database, and the static shutdown reaches it
 * through the saved instance.
 */
package com.welrelor.freedom.bootstrap;

import com.welrelor.freedom.accounts.EmbeddedDatabase;
import com.welrelor.freedom.accounts.IdFactory;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ConfigSerializer;
import com.welrelor.freedom.api.ModuleLifecycle;
import com.welrelor.freedom.api.ServerBootstrap;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.StartableModule;
import com.welrelor.freedom.model.InternalServerException;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.freedom.model.ValidationException;
import com.welrelor.freedom.patch.Patch;
import com.welrelor.freedom.support.DatabaseType;
import com.welrelor.freedom.support.StartupSupport;
import com.welrelor.persistency.query.ResultSetQuery;
import com.welrelor.persistency.query.ResultSetSelectQuery;
import com.welrelor.persistency.query.StatementQuery;
import com.welrelor.persistency.query.UpdateQuery;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.FileConfig;
import com.welrelor.util.FileLogger;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.LibClassLoader;
import com.welrelor.util.MultiDayFileHandler;
import com.welrelor.util.CompositeLogger;
import com.welrelor.util.ThreadTreeDumper;
import com.welrelor.util.ThrowableHolder;
import com.welrelor.util.Version;
import com.welrelor.util.WriterLogger;

import app.rmi.ServiceServlet;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that boots the server: reads the configuration, sets up logging,
 * runs the database patches and starts the services.
 */
public class ServerServlet extends ServiceServlet 
{
    /**
     * Set either from a failed preliminary check or from the failure message caught in loadConfig;
     * stays null while startup has not failed.
     */
    private static String initError;
    private static String initFailureTrace;
    /**
     * Millisecond time of the startup failure; stays 0 if startup never failed.
     */
    private static long initFailedAt;
    private static boolean initialized;
    /**
     * Set before loadConfig runs, so a second init call returns at once even if the first one
     * failed.
     */
    private static boolean initStarted;
    private static String configPath;
    private static ClassLoader classLoader;
    private static Vector services2;
    private static Vector servicesList;
    private static long debugDelay;
    public static boolean multiServer;
    private static Version versionChecker;
    private static ServerServlet instance;
    /**
     * The AppContext built during startup; null until loadConfig reaches that step.
     */
    private static AppContext server;
    
    public ServerServlet() {
    }
    
    public void destroy() {
        // retryCount is 1 during startup, 2 once startup completes and 3 from here on during
        // shutdown.
        if (server != null) server.retryCount = 3;
        // Without a logger, loadConfig never got past its first checks, so nothing has been
        // started that needs stopping.
        if (logger == null) return;
        logger.log(133, "Stopping ValnoRel...");
        try {
            server.getTimer().cancel();
            if (servicesList!=null)
            {
                for (Enumeration e=servicesList.elements(); e.hasMoreElements();)
                {
                    // Each service's destroy is wrapped separately, so one failure is logged and
                    // the remaining services are still destroyed.
                    try {
                        ((ModuleLifecycle)e.nextElement()).destroy();
                    }
                    catch (Exception ex) {
                        logger.log(0, ex);
                    }
                }
            }
            try {
                // The embedded database is shut down only after every service has been destroyed,
                // so services can still use it while stopping.
                EmbeddedDatabase.shutdown();
            }
            catch (Exception ex) {
                logger.log(0, ex);
            }
            // A thread dump is logged at category 2 after shutdown, listing the threads that are
            // still alive.
            logger.log(2, ThreadTreeDumper.dumpThreads());
            logger.log(133, "ValnoRel stopped");
        }
        catch (Throwable ex) {
            logger.log(0, ex);
        }
    }

    public static void shutdown() {
        // Needs init to have run, because instance is only set there.
        instance.destroy();
    }
    
    /**
     * Formats one call argument for the trace. An array shows its length, a UserEntry its username
     * and anything else its toString; for example, a three-element String array gives its class
     * name followed by " = 3 elements".
     */
    private String describe(Object obj) {
        if (obj==null) return "null";
        String res = "      " + obj.getClass().getName() + " = ";
        if (obj instanceof Object[]) {
            Object ary[] = (Object[])obj;
            res = res+ary.length+" elements";
        }
        else if (obj instanceof UserEntry) {
            UserEntry entry = (UserEntry)obj;
            res = res + entry.username;
        }
        else {
            res = res + obj;
        }
        return res;
    }

    protected void onResult(Object result) throws Exception {
        if (logger.isLevelEnabled(2)) {
            logger.log(2, "      RETURNING ");
        }
    }

    private void recordServerName(HttpServletRequest httpReq) {
        DatabaseType.currentName = httpReq.getServerName();
    }

    protected void beforeInvoke(String service, String some, Object args[]) throws Exception {
        // The level check guards the whole loop, so describe is only called when category 2 is
        // enabled.
        if (logger.isLevelEnabled(2)) {
            logger.log(2, "INVOKED: service="+service+" method="+some+":");
            for (int i=0; i<args.length; i++) {
                String what = describe(args[i]);
                logger.log(2, what);
            }
        }
    }

    protected LeveledLogger getLog() {
        return logger;
    }
    
    protected Object reportException(Throwable ex) {
        logger.log(2, ex);
        // The client receives a fixed ValidationException; ex itself only goes to the log.
        return new ValidationException("Network error");
    }

    protected Object reportFatal(Throwable ex) {
        return server.translateException(ex, true);
    }
    
    protected void readHeader(ObjectInputStream stream) throws Exception {
        // The client sends four version ints first. When the database version held in
        // versionChecker compares as 1 against them, the call is refused with a message asking the
        // client to reload.
        int major = stream.readInt();
        int minor = stream.readInt();
        int release = stream.readInt();
        int build = stream.readInt();
        if (versionChecker.compareWith(major, minor, release, build) == 1) {
            throw new LocalizedException("This client is now old. Please close and reload it.");
        }
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // POST requests are always rejected.
        throw new ServletException ("HTTP POST not supported");
    }
    
    public Vector getServices() {
        return servicesList;
    }

    /**
     * Reads the configuration named by the CfgRes (web application resource)
     * or CfgFile (file path, optionally starting with ${property}) init
     * parameter and starts the server.
     */
    protected void loadConfig(ServletConfig config) throws ServletException {
        try {
            // CfgRes takes precedence; CfgFile is read only when CfgRes is absent.
            String resname = config.getInitParameter("CfgRes");
            String cfgName = null;
            if (resname == null) {
                cfgName = config.getInitParameter("CfgFile");
                if (cfgName == null) {
                    throw new Exception ("Cfg parameter not specified (CfgRes, CfgFile)");
                }
                // The name between ${ and } is read with System.getProperty. Example: with
                // app.home=/opt/app, "${app.home}/conf/v.cf" resolves to the absolute path
                // /opt/app/conf/v.cf.
                if (cfgName.startsWith("${")) {
                    //a "pathed" file specified as ${tomcat.home}/conf/valnorel/valnorel.cf
                    int cb = cfgName.indexOf('}');
                    if (cb==-1) {
                        throw new Exception ("Malformed CfgFile parameter");
                    }
                    String envname = cfgName.substring(2, cb);
                    String path = System.getProperty(envname);
                    if (path==null) {
                        throw new Exception ("Environment variable "+envname+" not set");
                    }
                    File home = new File (path);
                    cfgName = cfgName.substring(cb+1);
                    File filecfg = new File (path + cfgName);
                    cfgName = filecfg.getAbsolutePath();
                }
            }
            else {
                // resource inside the web application
                ServletContext stdContext = getServletContext();
                cfgName = stdContext.getRealPath (resname);
            }

            // Stored before the file is read, so getConfigPath already works for the library
            // lookup further down.
            configPath = cfgName;
            ConfigProperties props = new FileConfig (cfgName);
            // Stays true until startup completes; the failure path does not reset it.
            UserAccount.initializing=true;

            String vers = System.getProperty("java.version");
            // A result below 0 means the running JVM reports a version lower than 1.4.1.
            if (new Version(vers).compareWith(1, 4, 1, 0) < 0) {
                throw new Exception ("Java version too old ("+vers+"). 1.4.1 or greater required.");
            }

            // A configured ServerTimeZone becomes the JVM default; otherwise the existing default
            // is only reported.
            String tzId = props.getRawString("ServerTimeZone", false);
            if (tzId==null) {
                tzId = TimeZone.getDefault().getID();
            }
            else TimeZone.setDefault(TimeZone.getTimeZone(tzId));
            Locale locale = Locale.getDefault();

            props.setRequireValues (true);
            boolean alsoOut = props.getBoolean("Log.FileANDConsole");

            // Logging chain: a file logger, optionally paired with a timestamped stdout writer, is
            // wrapped in ExceptionAwareLog and installed both in ServiceRegistry and as the
            // LeveledLogger singleton that Messages logs through.
            FileLogger nlogger = new MultiDayFileHandler (256, "be");
            if (alsoOut) {
                WriterLogger console = new WriterLogger(256);
                console.setOutput(System.out);
                console.setTimestamp(true);
                logger = new CompositeLogger (nlogger, console);
            }
            else logger = nlogger;
            logger = new ExceptionAwareLog (logger);
            ServiceRegistry.setLogger(logger);
            LeveledLogger.setInstance(logger);

            // Log.Directory wins: "/var/v" gives the base name "/var/v" plus the separator plus
            // "log". Log.BaseFileName is used only when Log.Directory is absent.
            String logBaseName = props.getRawString("Log.Directory", false);
            if (logBaseName == null) {
                logBaseName = props.getRawString("Log.BaseFileName", false);
            }
            else logBaseName += File.separator+"log";

            nlogger.setBaseName(logBaseName);
            logger.setEnabled(true);
            // Category 1 is enabled before the Log flags are applied, and those flags never touch
            // it, so the header and startup progress messages are written regardless.
            logger.enableLevel(1, "Init");
            logger.printHeader (1);
            logger.log(1, "\n"
                +"ValnoRel (R) server\n"
                +"(c) 1999-2004 Example Software Co.\n"
                +"version "+ServerBootstrap.readVersion());
        
            ConfigProperties subset = props.subset("Log");
            LogConfigurator configurator = new LogConfigurator();
            configurator.configureLogCategories (subset, logger);
            // Stack traces are enabled exactly when category 2 is enabled after the Log flags are
            // applied.
            LeveledLogger.stackTraces = LeveledLogger.getInstance().isLevelEnabled(2);
        
            logger.log(1, "TimeZone="+tzId);
            logger.log(1, "Locale language="+locale.getLanguage()+" country="+locale.getCountry());
        
            multiServer = props.getBooleanDefault("Enterprise.MultiServer", false);
            if (multiServer) {
                logger.log(1, "ValnoRel is starting in multiserver mode");
            }

            //preliminary checks: each main module validates the configuration
            for (Enumeration e=ServerBootstrap.getInitialModules().elements(); e.hasMoreElements();) {
                ConfigSerializer module = (ConfigSerializer)e.nextElement();
                initError = module.serializeConfig(props);
                // A non-null result aborts startup without throwing: init returns normally,
                // initialized stays false and initError holds the reason.
                if (initError!=null) {
                    logger.log (0,
                        "ERROR detected in preliminary checks: "+initError+"\nAborting initialization.");
                    initFailedAt = System.currentTimeMillis();
                    return;
                }
            }

            //libraries are loaded from the lib directory two levels above the config file
            String servDirV = getConfigPath();
            // Example: /opt/app/conf/v.cf gives /opt/app/lib, which is created if absent.
            File servDir = new File (servDirV).getParentFile().getParentFile();
            File libDir = new File (servDir, "lib");
            libDir.mkdirs();
            // Library classes are loaded with the configuration classes' loader as parent.
            classLoader = new LibClassLoader (libDir, props.getClass().getClassLoader());

            EmbeddedDatabase.connect (props);

            VirtualFileMapper vfmapper = new VirtualFileMapper (props);
            FileStore fileService = new FileStore (vfmapper);
            
            TreeManager treeMgr = new TreeManager (props);
            AppContext context = new AppContext (
                this,
                props,
                fileService,
                treeMgr,
                getServletContext()
            );
            // Kept in a static field so destroy, reportFatal and the ServiceRegistry callers all
            // reach the same context.
            server = context;
            
            context.retryCount = 1;

            ServiceRegistry.setFileService (fileService);
            ServiceRegistry.setContext (context);
            ServerBootstrap serverImpl = new ServerBootstrap (context);
            ServiceRegistry.setFactory (serverImpl);

            EmbeddedDatabase.initialise (context);

            // The database version becomes the reference that readHeader checks clients against.
            versionChecker = new Version(ServerBootstrap.getDatabaseVersion());
            logger.log (1, "Running pre patches...");
            ServiceRegistry.setDigest (new IdFactory(props.subset("DB")));
            // Recent patches run before any service is initialised, old patches after service
            // init, and early patches last, after languages and the database afterStart step.
            runPatches (context, serverImpl.getRecentPatches());
            
            ArrayList services = new ArrayList();
            logger.log(1, "Initializing services...");
            UserAccount.initializeAccounts();
            servicesList = serverImpl.getServices();
            // Every entry must be a ModuleLifecycle or startup aborts. Each is initialised with
            // the context here, but StartableModules are started only at the very end, after all
            // patch rounds.
            for (Enumeration e = servicesList.elements(); e.hasMoreElements();) {
                Object obj = e.nextElement();
                if (!(obj instanceof ModuleLifecycle)) {
                    throw new Exception(obj.getClass().getName()+" is not an instance of FService");
                }
                ModuleLifecycle service = (ModuleLifecycle)obj;
                service.init(context);
                if (service instanceof StartableModule) {
                    StartableModule smod = (StartableModule)service;
                    services.add(smod);
                }
            }

            logger.log (1, "Running post patches...");
            runPatches (context, serverImpl.getOldPatches());

            logger.log (1, "Loading internationalization settings...");
            Messages.initLanguages(props, getServletContext());

            debugDelay = props.getLong("DebugDelay", false);

            EmbeddedDatabase.afterStart(context);
            
            StartupSupport.initSupport();

            logger.log (1, "Running final patches...");
            runPatches (context, serverImpl.getEarlyPatches());

            logger.setTimestamp(true);

            for (Iterator it = services.iterator(); it.hasNext();) {
                StartableModule mod = (StartableModule)it.next();
                mod.start();
            }
            
            // Registered after startup, so later configuration changes reapply the Log flags
            // through the same configurator.
            ServiceRegistry.getContext().invokeService("Configuration", "registerPropertiesChangeListener", configurator);

            UserAccount.initializing=false;
            initialized = true;
            context.retryCount = 2;
            context.invokeServiceNoArgs("EventService", "startupCompletedEvent");
            ServerBootstrap.logStartup();
            return;
        }
        catch (Throwable ex) {
            Throwable wrap = ex;
            wrap.printStackTrace();
            // Unwraps nested ThrowableHolders fully, then at most one InternalServerException
            // cause, so initError and the stored trace describe the inner failure.
            while (wrap instanceof ThrowableHolder) {
                wrap = ((ThrowableHolder)wrap).getThrowable();
            }
            if (wrap instanceof InternalServerException) {
                Throwable c = ((InternalServerException)wrap).getThrowable();
                if (c!=null) wrap = c;
            }
            initError = wrap.getMessage();
            initFailedAt = System.currentTimeMillis();
            StringWriter out = new StringWriter();
            wrap.printStackTrace(new PrintWriter(out));
            initFailureTrace = out.toString();
            String msg ="INITIALIZATION FAILED - SERVER NEEDS TO BE RESTARTED";
            // If the failure came before the logger existed, the message goes to stdout.
            if (logger!=null) {
                try {
                    logger.log (1, wrap);
                    logger.log (1, msg);
                }
                catch (Throwable innner) {
                    innner.printStackTrace();
                }
            }
            else System.out.println(msg);

            try {
                // startStore is still attempted after a failure. Its own error is only printed and
                // logged, so the container sees the original failure.
                EmbeddedDatabase.startStore();
            }
            catch (Throwable ex2) {
                ex2.printStackTrace();
                if (logger!=null) logger.log (1, ex2);
            }
            throw new ServletException (wrap.getMessage());
        }
    }
    
    public static long getStartFailureTime() {
        return initFailedAt;
    }

    public static String getFailureTrace() {
        return initFailureTrace;
    }

    public static String getInitError() {
        return initError;
    }
    
    public static boolean isInitialized() {
        return initialized;
    }

    private void runPatches (ServerContext context, Vector patches) throws Exception {
        // Each patch is identified by its class name and handled in its own transaction. A stored
        // row with that name means the patch already ran, so it is skipped; otherwise the patch is
        // initialised and its name inserted.
        ResultSetSelectQuery getProperty = new PropertySelectStatement();
        StatementQuery insertProperty = new PropertyInsertStatement();
        boolean found=false;
        for (Enumeration e=patches.elements(); e.hasMoreElements();) {
            ModuleLifecycle upgrader = (Patch)e.nextElement();
            String name = upgrader.getClass().getName();
            EmbeddedDatabase.beginTransaction(2);
            ResultSetQuery selectCtl = getProperty.createQuery();
            selectCtl.setString (1, name);
            if (selectCtl.executeQuery2().next()) {
                logger.log (2, "Skipping patch "+name+" ...");
            }
            else {
                upgrader.init (context);
                found=true;
                UpdateQuery updateCtl = insertProperty.createUpdate();
                updateCtl.setString (1, name);
                updateCtl.executeUpdate();
            }
            EmbeddedDatabase.rollbackStore();
        }
        // Logged when no patch ran in this round, including when the list is empty.
        if (!found) logger.log (1, "No patches to run.");
    }
    
    public static ClassLoader getClassLoader2() {
        return classLoader;
    }

    public static String getConfigPath() {
        return configPath;
    }
    
    public void init(ServletConfig cfg) throws ServletException {
        // Static guard: only the first call to init does anything, and later calls, even on
        // another instance, return at once.
        if (initStarted) return;
        // Set before startup, so shutdown can reach this servlet whatever the outcome of
        // loadConfig.
        instance = this;
        initStarted = true;
        super.init (cfg);
        loadConfig (cfg);
    }
}
