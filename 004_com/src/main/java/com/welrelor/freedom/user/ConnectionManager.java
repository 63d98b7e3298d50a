/*
 * Sets up and manages the program's database access from static state shared by every caller.
 * initialize reads the connection settings, loads a JDBC driver through a chosen class loader, may
 * run an external check command, opens a few connections into an ObjectPool and passes the rest of
 * the configured pool size to a separate engine object. attach must follow initialize, because it
 * dereferences handler, and scheduleTasks must follow attach, because it uses the handler.store
 * that attach creates. Most remaining methods forward work and transaction calls to the engine,
 * resolve TreeItem objects by id with an owner check, or read and write a small encrypted state
 * file in the home directory.
 */
package com.welrelor.freedom.user;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.attachments.TreeItem;
import com.welrelor.freedom.attachments.RequestFactory;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.contactimport.CodedException;
import com.welrelor.freedom.contactimport.DateParser;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.freedom.contactimport.ResultCounter;
import com.welrelor.freedom.contactimport.TimeStamp;
import com.welrelor.freedom.files.Exporter;
import com.welrelor.freedom.files.FreedomServlet;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.mail2.AntispamService;
import com.welrelor.freedom.mail2.SettingsStore;
import com.welrelor.freedom.mail2.ShareService;
import com.welrelor.freedom.mail2.UserService;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.query.CounterCache;
import com.welrelor.freedom.web.ActionServlet;
import com.welrelor.db.PersistentObject;
import com.welrelor.db.RecordSession;
import com.welrelor.db.query.ResultSetSource;
import com.welrelor.oldutil.ObjectPool;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.ByteEncoder;
import com.welrelor.util.CharUnpacker;
import com.welrelor.util.LogFacade;
import com.welrelor.util.ProcessWaiter;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.ThrowingRunnable;
import com.welrelor.util.TripleDesCipher;
import com.welrelor.util.TypedProperties;
import com.welrelor.util.db.ConnectionConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;
import java.util.TimerTask;

public class ConnectionManager {
    /**
     * Set by initialize when the URL starts with strings[45]; initialize then throws before any
     * connection is opened.
     */
    static boolean disabled;
    /**
     * Chosen from the URL prefix; it selects the class loader, makes openConnection try once
     * through DriverManager, and makes shutdown run strings[3] instead of closing pooled
     * connections one by one.
     */
    static boolean directMode;
    public static long startTime;
    public static final int STATE_IDLE = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_STOPPED = 2;
    private static AccountService activeHandler;
    private static UserManager handler;
    /**
     * Stays null until initialize reaches its last steps, and a non-null value makes later
     * initialize calls return at once; most forwarding methods below dereference it unchecked, so
     * they need a finished initialize first.
     */
    private static com.welrelor.connpool.ConnectionManager engine;
    private static TypedProperties config;
    private static ClassLoader driverLoader;
    private static TypedProperties settings;
    private static TypedProperties extraSettings;
    public static String settingsKey;
    /**
     * Key under which applyStoredState persists the encoded state in SettingsStore when asked to.
     */
    public static final String storedPropertyKey = xorDecode(toXorChars(""));
    private static ConnectionConfig connectionInfo;
    /**
     * Query whose first integer result runPeriodicCheck compares with the handler's active count.
     */
    private static final SimpleQuery reportFactory = new SimpleQuery(xorDecode(toXorChars("")));
    /**
     * Holds the connections opened by initialize; getOrRenewConnection swaps dead entries for
     * fresh ones.
     */
    private static ObjectPool connectionPool;
    static boolean altMode;
    /**
     * File name, relative to the runtime home directory, shared by readStateFile, writeStateFile
     * and deleteStateFile.
     */
    private static String cacheFileName = CharUnpacker.unpackRaw(6917533039619453545L);

    public static ConnectionConfig getConnectionInfo() {
        return connectionInfo;
    }

    public static void initialize(TypedProperties config) throws Exception {
        boolean flag = UserAccount.toggleFlag;
        // engine is assigned only at the end, so a call that threw earlier (bad URL, missing
        // driver, failed check) can be retried, while a completed one is never redone.
        if (engine != null) {
            return;
        }

        ConnectionManager.config = config;
        connectionInfo = new ConnectionConfig();
        connectionInfo.url = config.getString(strings[34]);
        connectionInfo.user = config.getString(strings[46]);
        connectionInfo.password = config.getString(strings[39]);
        connectionInfo.driverClass = config.getString(strings[40]);

        // The URL prefixes are tested in turn; disabled stops start-up, while directMode and
        // altMode only record the prefix for later use.
        disabled = connectionInfo.url.startsWith(strings[45]);
        if (disabled) {
            throw new Exception(strings[38]);
        }

        directMode = connectionInfo.url.startsWith(strings[43]);
        altMode = connectionInfo.url.startsWith(strings[32]);

        // In direct mode the driver comes from the loader that loaded the configuration class;
        // otherwise, and when the flag is set, the servlet's second class loader is used.
        if (directMode) {
            driverLoader = config.getClass().getClassLoader();
            if (flag) {
                driverLoader = FreedomServlet.getClassLoader2();
            }
        } else {
            driverLoader = FreedomServlet.getClassLoader2();
        }

        Object placeholder = null;
        Class driverClass;
        try {
            driverClass = driverLoader.loadClass(connectionInfo.driverClass);
        } catch (ClassNotFoundException notFound) {
            throw new Exception(strings[36] + connectionInfo.driverClass + strings[47]);
        }

        // Turns the driver class name into a resource path, so a class a.b.C gives a/b/C followed
        // by strings[31], and logs where that resource was found.
        String resourceName = "" + driverClass.getName().replace('.', '/') + strings[31];
        AbstractLogger.getInstance().logMessage(1, strings[44] + driverClass.getResource(resourceName));

        // A throwaway instance used only to log the driver's major and minor version;
        // openConnection creates its own instances.
        Driver driver = (Driver) driverClass.newInstance();
        AbstractLogger.getInstance().logMessage(1, strings[37] + driverClass.getName() + strings[28] + driver.getMajorVersion() + '.' + driver.getMinorVersion());

        int poolSize = config.getInt(strings[33]);
        // Pool sizes below 5 are rejected before any connection is opened.
        if (poolSize < 5) {
            throw new Exception(strings[27]);
        }

        // Part of the pool is opened here; the remainder goes to the engine.
        int openCount = poolSize / 10;
        // Worked examples: poolSize 30 gives openCount 3 and remaining 27; poolSize 12 gives 1,
        // raised to 2, leaving 10.
        if (openCount < 2) {
            openCount = 2;
        }

        int remaining = poolSize - openCount;
        // The engine built further down reads this reduced size from config; the line after that
        // construction writes the full total back, so config ends with the original value.
        config.setProperty(strings[33], Integer.toString(remaining));

        TypedProperties checkProps = config.subset(strings[26]);
        // Optional pre-start check: runs the configured command, waits up to the timeout (default
        // 120 seconds, i.e. 120000 ms), and fails start-up on a timeout or on an exit code missing
        // from the allowed list.
        if (checkProps.getBooleanDefault(strings[5], false)) {
            LogFacade.logAt(1, 133, strings[41]);
            String property = checkProps.getProperty(strings[7]);
            long timeoutMillis = checkProps.getLongDefault(strings[2], 120L) * 1000L;
            // The allowed exit codes are property values parsed as ints in the loop below, so a
            // non-numeric value throws NumberFormatException there.
            String[] exitCodes = checkProps.subset(strings[8]).sortedValueArray();

            Process process = Runtime.getRuntime().exec(property);
            if (!new ProcessWaiter(process).waitForExit(timeoutMillis)) {
                throw new Exception(strings[30] + property + strings[35]);
            }

            int exitValue = process.exitValue();

            boolean matched = false;
            int index = 0;
            while (!matched && index < exitCodes.length) {
                if (exitValue == Integer.parseInt(exitCodes[index])) {
                    matched = true;
                }
                index++;
                if (flag) {
                    break;
                }
            }

            if (!matched) {
                throw new Exception(strings[42] + property + strings[9] + exitValue);
            }
            if (flag) {
                throw new Exception(strings[30] + property + strings[35]);
            }

            LogFacade.logAt(1, 133, strings[29]);
        }

        Connection[] connections = new Connection[openCount];
        int opened = 0;
        while (opened < openCount) {
            // Each connection gets up to 12 attempts spaced 10 seconds apart (a single attempt in
            // direct mode), so a down database can hold start-up for about two minutes per
            // connection.
            connections[opened] = openConnection(12, 10000L);
            opened++;
            if (flag) {
                break;
            }
        }

        // The dialect is detected from the first pooled connection, and the mode chosen below
        // depends on it.
        DatabaseDialect.initialize(connections[0]);
        connectionPool = new ObjectPool(connections);
        new CounterCache(config);

        int mode;
        // With the flag false, dialect code 1 gives engine mode 2, code 3 gives mode 8, and any
        // other code gives mode 1.
        switch (DatabaseDialect.getDialectCode()) {
            case 1:
                mode = 2;
                if (!flag) {
                    break;
                }
            case 3:
                mode = 8;
                if (!flag) {
                    break;
                }
            default:
                mode = 1;
        }

        engine = new com.welrelor.connpool.ConnectionManager(config, mode, driverLoader);
        config.setProperty(strings[33], Integer.toString(remaining + openCount));

        // Both fields refer to the same UserManager; getHandler hands out activeHandler, while
        // attach and scheduleTasks work through handler.
        activeHandler = handler = new UserManager(config);

        // The key is first used as a subset prefix and then replaced by padUpper's form, so a key
        // "ab" would end as "AB AB AB AB ".
        settingsKey = CharUnpacker.unpackRaw(8070898716056810700L);
        settings = config.subset(settingsKey);
        settingsKey = padUpper(settingsKey);

        UserAccount.nextSessionCount();
    }

    /**
     * Sets handler.store, which scheduleTasks needs, and loads extraSettings from the server's
     * config store under a prefix built from two unpacked parts.
     */
    public static void attach(ServerContext serverContext) throws Exception {
        RuntimeContext.getDispatcher();
        Exporter.storedValue = getSettings().getStringChecked(CharUnpacker.unpackLowercase(-6917367395387162908L), false);
        handler.store = new UserManager2(serverContext, handler);
        UserAccount.nextSessionCount();
        extraSettings = serverContext.getConfigStore().subset(CharUnpacker.unpackRaw(6917531659860163795L) + CharUnpacker.unpackRaw(8070898716056810700L));
    }

    public static void scheduleTasks(ServerContext serverContext) throws Exception {
        // Needs attach to have set handler.store; the license check and attachment sources follow
        // the system account setup.
        handler.store.initializeSystemAccount();
        RuntimeContext.getLocator().checkLicense();
        AttachmentFactory.loadSources(settings);

        // First run after 1200000 ms (20 minutes), then every 86400000 ms (24 hours), on the
        // runtime context's shared timer.
        RuntimeContext.getContext().getTimer().schedule(new TimerTask() {
            public void run() {
                ConnectionManager.runPeriodicCheck();
            }
        }, 1200000L, 86400000L);
    }

    /**
     * Runs only on the cluster master and only while the antispam preference is enabled. Inside
     * one engine transaction it counts, compares, appends to the state file and commits; any
     * Throwable triggers a rollback and is swallowed, and only rollback failures are logged.
     */
    public static void runPeriodicCheck() {
        try {
            if (!RuntimeContext.getContext().getClusterInfo().isMaster()) {
                return;
            }
            if (!AntispamService.storedPrefEnabled) {
                return;
            }

            flushEngine(2);
            ResultSetSource source = reportFactory.prepare();
            source.setBoolean(1, false);
            source.setInt(2, 1);

            // Example: a query result of 120 and 100 active accounts give a difference of 20.
            int count = ResultCounter.readFirstInt(source);

            int previous = getHandler().countActive();
            int difference = count - previous;

            String state = readStateFile();
            // Each run appends "/", the absolute time and the difference with no separator between
            // the last two; readStateFile yields "" when the file is missing or unreadable, so the
            // first entry starts with "/".
            state = state + '/' + new TimeStamp().getAbsoluteTime() + "" + difference;
            writeStateFile(state);
            startEngine();
        } catch (Throwable error) {
            try {
                stopEngine();
            } catch (Throwable rollbackError) {
                LogFacade.logError(0, rollbackError);
            }
        }
    }

    /**
     * Decrypts the encoded state with a key made from the default share and domain names, stores
     * the text in Exporter.storedValue and its parsed date in ActionServlet.cachedTime. Any
     * failure is logged and rethrown as CodedException(strings[18]); storedValue is assigned
     * before the date is parsed, so a parse failure still leaves the new value in place.
     */
    public static void applyStoredState(String encodedState, boolean persist) {
        try {
            byte[] decoded = TripleDesCipher.decryptWithLength(ByteEncoder.decode(encodedState), (ShareService.defaultShareName + UserService.defaultDomainName).getBytes(strings[19]));
            String name = new String(decoded, strings[19]);
            Exporter.storedValue = name;
            ActionServlet.cachedTime = new Long(DateParser.create().parseDate(name).getTime());

            if (persist) {
                // With persist set, the local state file is removed before the encoded state is
                // saved in SettingsStore.
                deleteStateFile();
                SettingsStore.instance.setStoredProperty(storedPropertyKey, encodedState);
            }
        } catch (Exception error) {
            LogFacade.logError(0, error);
            throw new CodedException(strings[18]);
        }
    }

    public static void deleteStateFile() {
        try {
            // File.delete returns false for a missing file rather than throwing, and that result
            // is ignored, so only exceptions such as a failing home directory lookup reach the
            // catch.
            new File(RuntimeContext.getContext().getHomeDirectory(), cacheFileName).delete();
        } catch (Exception error) {
            LogFacade.logError(0, error);
            throw new CodedException(strings[20]);
        }
    }

    /**
     * Shuts the engine down first, then handles the pool; if initialize never built the pool, the
     * method returns before the post-shutdown check.
     */
    public static void shutdown() throws Exception {
        boolean flag = UserAccount.toggleFlag;

        if (engine != null) {
            engine.shutdown();
        }

        if (connectionPool == null) {
            return;
        }

        if (directMode) {
            // In direct mode one pooled connection runs the strings[3] statement, then the thread
            // waits 5 seconds before logging strings[13].
            Statement statement = ((Connection) connectionPool.acquire()).createStatement();
            AbstractLogger.getInstance().logMessage(133, strings[0]);
            statement.execute(strings[3]);
            Thread.sleep(5000L);
            AbstractLogger.getInstance().logMessage(133, strings[13]);
        }

        if (!directMode || flag) {
            Object[] connections = connectionPool.getItems();
            int index = 0;
            // Each close failure is logged on its own, so one bad connection does not keep the
            // others open.
            while (index < connections.length) {
                Connection connection = (Connection) connections[index];
                try {
                    connection.close();
                } catch (Throwable closeError) {
                    LogFacade.logError(2, closeError);
                }
                index++;
                if (flag) {
                    break;
                }
            }
        }

        // Mirrors the start-up check but reads the strings[1] subset, and here timeouts and
        // unmatched exit codes are only logged, so shutdown continues.
        TypedProperties checkProps = config.subset(strings[1]);
        if (checkProps.getBooleanDefault(strings[5], false)) {
            LogFacade.log(133, strings[11]);
            String property = checkProps.getProperty(strings[7]);
            long timeoutMillis = checkProps.getLongDefault(strings[2], 120L) * 1000L;
            String[] exitCodes = checkProps.subset(strings[8]).sortedValueArray();

            Process process = Runtime.getRuntime().exec(property);
            if (!new ProcessWaiter(process).waitForExit(timeoutMillis)) {
                LogFacade.log(0, strings[4] + property + strings[12]);
            } else {
                int exitValue = process.exitValue();
                boolean matched = false;
                int idx = 0;
                while (!matched && idx < exitCodes.length) {
                    if (exitValue == Integer.parseInt(exitCodes[idx])) {
                        matched = true;
                    }
                    idx++;
                    if (flag) {
                        break;
                    }
                }
                if (!matched) {
                    LogFacade.log(0, strings[6] + property + strings[9] + exitValue);
                }
                if (flag) {
                    LogFacade.log(0, strings[4] + property + strings[12]);
                }
            }
            LogFacade.log(133, strings[10]);
        }
    }

    public static long getVersion() throws Exception {
        return 1L;
    }

    public static AccountService getHandler() {
        // Null until initialize has run.
        return activeHandler;
    }

    public static AccountService getInstance() {
        return getHandler();
    }

    public static void releaseConnection(Connection connection) throws Exception {
        // Returns a connection taken with getOrRenewConnection to the pool.
        connectionPool.release(connection);
    }

    /**
     * Checks a pooled connection by running the strings[49] query. If the connection is closed or
     * the query fails, it is closed quietly and replaced in the pool by a new one opened with 3
     * attempts 10 seconds apart, so callers get a live connection or an exception.
     */
    public static Connection getOrRenewConnection() throws Exception {
        Connection connection = (Connection) connectionPool.acquire();
        boolean alive = false;

        try {
            if (!connection.isClosed()) {
                Statement statement = connection.createStatement();
                statement.executeQuery(strings[49]);
                statement.close();
                alive = true;
            }
        } catch (Throwable e) {
            AbstractLogger.getInstance().logMessageException(4, strings[50], e);
            try {
                connection.close();
            } catch (Throwable ignored) {
            }
        }

        if (!alive) {
            AbstractLogger.getInstance().logMessage(4, strings[48]);
            Connection newConnection = openConnection(3, 10000L);
            // replace keeps the pool's slot, so the dead connection is not handed out again.
            connectionPool.replace(connection, newConnection);
            connection = newConnection;
        }

        return connection;
    }

    // Upper-cased value followed by a space, repeated four times.
    static String padUpper(String value) {
        String upper = value.toUpperCase();
        String padded = upper + ' ';
        return padded + padded + padded + padded;
    }

    /**
     * Asks the engine for a connection so a transaction is in place before queries run; a failure
     * is logged and not rethrown, so callers go on and fail later.
     */
    public static void flushEngine(int mode) {
        try {
            engine.getConnection();
        } catch (Exception error) {
            AbstractLogger.getInstance().logMessage(0, strings[25]);
            AbstractLogger.getInstance().logException(0, error);
        }
    }

    public static void submit(int mode, ThrowingRunnable runnable) throws Exception {
        engine.addWork(runnable);
    }

    public static void execute(int mode, Runnable runnable, boolean flag) throws Exception {
        engine.runNow(runnable, flag);
    }

    public static void executeLater(int mode, Runnable runnable, boolean flag) throws Exception {
        engine.runLater(runnable, flag);
    }

    public static void executeAsync(int mode, Runnable runnable, boolean flag) throws Exception {
        engine.runAfterCommit(runnable, flag);
    }

    /**
     * Together with restartEngine and stopEngine these form the engine's transaction calls:
     * commit, end and rollback; runPeriodicCheck pairs a flush with commit on success and rollback
     * on failure.
     */
    public static void startEngine() throws Exception {
        engine.commit();
    }

    public static void restartEngine() throws Exception {
        engine.endTransaction();
    }

    public static void stopEngine() throws Exception {
        engine.rollback2();
    }

    public static Connection getEngineConnection() throws Exception {
        return engine.currentConnection();
    }

    public static int getState() {
        // Returns STATE_STOPPED (2) while the engine holds a transaction and STATE_IDLE (0)
        // otherwise; STATE_RUNNING is never returned here.
        return isEngineReady() ? STATE_STOPPED : STATE_IDLE;
    }

    public static boolean isEngineReady() {
        return engine.hasTransaction();
    }

    public static RecordSession getEngineSettings() {
        return engine.currentContext();
    }

    public static PersistentObject findObject(long id) throws Exception {
        // Looks the id up in the engine's current record session, so it needs an active engine
        // context.
        return getEngineSettings().findRecord(id);
    }

    public static TypedProperties getSettings() {
        return settings;
    }

    public static TypedProperties getExtraSettings() {
        return extraSettings;
    }

    public static TreeItem requireOwnedObject(UserAccount account, long id, int type) throws Exception {
        // Same as findOwnedObject, but a missing object becomes FreedomObjectNotFoundException
        // instead of null.
        TreeItem item = findOwnedObject(account, id, type);
        if (item == null) {
            throw new FreedomObjectNotFoundException(id);
        }
        return item;
    }

    public static TreeItem findOwnedObject(UserAccount account, long id, int type) throws Exception {
        TreeItem item = findObjectById(id, type);
        // A null item passes through untouched; a found item whose getId2 differs from the account
        // id raises FreedomSecurityException naming the id, type and login name.
        if (item != null && item.getId2() != account.getId()) {
            throw new FreedomSecurityException(strings[16], strings[17] + id + strings[14] + type + strings[15] + account.getLoginName());
        }
        return item;
    }

    public static TreeItem requireObjectById(long id, int type) throws Exception {
        TreeItem item = findObjectById(id, type);
        if (item == null) {
            throw new FreedomObjectNotFoundException(id);
        }
        return item;
    }

    /**
     * Tries the engine session first and returns a TreeItem found there; a missing or non-TreeItem
     * record falls back to RequestFactory loading by id and type.
     */
    public static TreeItem findObjectById(long id, int type) throws Exception {
        TreeItem item;
        PersistentObject persistent = findObject(id);
        if (persistent != null && persistent instanceof TreeItem) {
            item = (TreeItem) persistent;
            if (!UserAccount.toggleFlag) {
                return item;
            }
        }
        item = (TreeItem) RequestFactory.getInstance().load(id, type);
        return item;
    }

    public static void processPending() {
        // Does nothing before initialize has created the engine.
        if (engine != null) {
            engine.resetDriverState();
        }
    }

    /**
     * Reads the whole file, decrypts it with UserAccount.cipherKey and decodes it with the
     * strings[19] charset; any failure, including a missing file or a bad key, yields "".
     */
    public static String readStateFile() {
        FileInputStream stream = null;
        try {
            File file = new File(RuntimeContext.getContext().getHomeDirectory(), cacheFileName);
            stream = new FileInputStream(file);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            StreamCopier.getThreadInstance().copy(stream, buffer);
            byte[] data = TripleDesCipher.decryptWithLength(buffer.toByteArray(), UserAccount.cipherKey);
            return new String(data, strings[19]);
        } catch (Throwable error) {
            return "";
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static void writeStateFile(String data) {
        FileOutputStream stream = null;
        try {
            // Overwrites the whole file with the encrypted text; failures are ignored, so the
            // state can be lost without notice.
            byte[] encoded = TripleDesCipher.encryptWithLength(data.getBytes(strings[19]), UserAccount.cipherKey);
            File file = new File(RuntimeContext.getContext().getHomeDirectory(), cacheFileName);
            stream = new FileOutputStream(file);
            stream.write(encoded);
        } catch (Throwable error) {
            // Writing the state file is best effort.
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Builds "share/domain/state" and encrypts it with the share name alone as key, which differs
     * from the cipherKey used for the state file; if encryption fails the fixed bytes {1, 2, 3}
     * are returned.
     */
    public static byte[] buildEncodedState() {
        String state = readStateFile();
        String payload = ShareService.defaultShareName + '/' + UserService.defaultDomainName + '/' + state;
        Object placeholder = null;
        try {
            return TripleDesCipher.encryptWithLength(payload.getBytes(strings[19]), ShareService.defaultShareName.getBytes(strings[19]));
        } catch (Throwable error) {
            return new byte[]{1, 2, 3};
        }
    }

    /**
     * Creates a fresh driver instance per call. Failed attempts are logged and followed by a
     * sleep; the last failure is wrapped in an Exception(strings[22]). The result uses isolation
     * level 8, JDBC's TRANSACTION_SERIALIZABLE, with auto-commit off, so callers must commit or
     * roll back.
     */
    private static Connection openConnection(int attempts, long delayMillis) throws Exception {
        boolean flag = UserAccount.toggleFlag;
        Driver driver = (Driver) driverLoader.loadClass(connectionInfo.driverClass).newInstance();
        Connection connection = null;

        if (directMode) {
            attempts = 1;
        }

        // Example: 12 attempts with a 10000 ms delay allow up to 11 sleeps, about 110 seconds,
        // before the last error is thrown.
        while (connection == null && attempts > 0) {
            attempts--;
            try {
                if (directMode) {
                    connection = DriverManager.getConnection(connectionInfo.url, connectionInfo.user, connectionInfo.password);
                    // In direct mode a successful DriverManager connection ends the loop here,
                    // skipping the Properties path below.
                    if (!flag) {
                        continue;
                    }
                }
                Properties properties = new Properties();
                // The user name is put under two property keys, strings[21] and strings[23], next
                // to the password.
                properties.setProperty(strings[21], connectionInfo.user);
                properties.setProperty(strings[23], connectionInfo.user);
                properties.setProperty(strings[24], connectionInfo.password);
                connection = driver.connect(connectionInfo.url, properties);
            } catch (Throwable error) {
                if (attempts > 0) {
                    LogFacade.logError(2, error);
                    try {
                        Thread.sleep(delayMillis);
                    } catch (InterruptedException ignored) {
                        if (flag) {
                            throw new Exception(strings[22], error);
                        }
                    }
                    if (flag) {
                        break;
                    }
                    continue;
                }
                throw new Exception(strings[22], error);
            }
        }

        connection.setTransactionIsolation(8);
        connection.setAutoCommit(false);
        return connection;
    }

    private static final char[] toXorChars(String str) {
        // A one-character input has that character XORed with 16; longer inputs come back as their
        // plain char array.
        char[] chars = str.toCharArray();
        if (chars.length < 2) {
            chars[0] = (char) (chars[0] ^ 16);
        }
        return chars;
    }

    // Unmasks a string stored XOR-ed with a five-value rotating key.
    private static final String xorDecode(char[] encoded) {
        int len = encoded.length;
        char[] chars = encoded;

        int index = 0;
        // The key cycles through five values by position, so index 7 uses 7 % 5 = 2, key 37, and
        // index 10 uses key 18 again.
        while (index < len) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 18;
                    break;
                case 1:
                    key = 120;
                    break;
                case 2:
                    key = 37;
                    break;
                case 3:
                    key = 66;
                    break;
                default:
                    key = 16;
                    break;
            }
            // Works in place on the given array, which toXorChars got from String.toCharArray as a
            // fresh copy.
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        // Interned, so equal decoded texts share one String instance.
        return new String(chars).intern();
    }

    /**
     * Filled by the static block below and indexed directly throughout the class; it is used only
     * after class initialization ends, so the later declaration does not matter.
     */
    private static final String[] strings = new String[51];

    static {
        strings[0] = xorDecode(toXorChars(""));
        strings[1] = xorDecode(toXorChars(""));
        strings[2] = xorDecode(toXorChars(""));
        strings[3] = xorDecode(toXorChars(""));
        strings[4] = xorDecode(toXorChars(""));
        strings[5] = xorDecode(toXorChars(""));
        strings[6] = xorDecode(toXorChars(""));
        strings[7] = xorDecode(toXorChars(""));
        strings[8] = xorDecode(toXorChars(""));
        strings[9] = xorDecode(toXorChars(""));
        strings[10] = xorDecode(toXorChars(""));
        strings[11] = xorDecode(toXorChars(""));
        strings[12] = xorDecode(toXorChars(""));
        strings[13] = xorDecode(toXorChars(""));
        strings[14] = xorDecode(toXorChars(""));
        strings[15] = xorDecode(toXorChars(""));
        strings[16] = xorDecode(toXorChars(""));
        strings[17] = xorDecode(toXorChars(""));
        strings[18] = xorDecode(toXorChars(""));
        strings[19] = xorDecode(toXorChars(""));
        strings[20] = xorDecode(toXorChars(""));
        strings[21] = xorDecode(toXorChars(""));
        strings[22] = xorDecode(toXorChars(""));
        strings[23] = xorDecode(toXorChars(""));
        strings[24] = xorDecode(toXorChars(""));
        strings[25] = xorDecode(toXorChars(""));
        strings[26] = xorDecode(toXorChars(""));
        strings[27] = xorDecode(toXorChars(""));
        strings[28] = xorDecode(toXorChars(""));
        strings[29] = xorDecode(toXorChars(""));
        strings[30] = xorDecode(toXorChars(""));
        strings[31] = xorDecode(toXorChars(""));
        strings[32] = xorDecode(toXorChars(""));
        strings[33] = xorDecode(toXorChars(""));
        strings[34] = xorDecode(toXorChars(""));
        strings[35] = xorDecode(toXorChars(""));
        strings[36] = xorDecode(toXorChars(""));
        strings[37] = xorDecode(toXorChars(""));
        strings[38] = xorDecode(toXorChars(""));
        strings[39] = xorDecode(toXorChars(""));
        strings[40] = xorDecode(toXorChars(""));
        strings[41] = xorDecode(toXorChars(""));
        strings[42] = xorDecode(toXorChars(""));
        strings[43] = xorDecode(toXorChars(""));
        strings[44] = xorDecode(toXorChars(""));
        strings[45] = xorDecode(toXorChars(""));
        strings[46] = xorDecode(toXorChars(""));
        strings[47] = xorDecode(toXorChars(""));
        strings[48] = xorDecode(toXorChars(""));
        strings[49] = xorDecode(toXorChars(""));
        strings[50] = xorDecode(toXorChars(""));
    }
}
