/*
 * Sets up and holds the process-wide database layer: it reads connection settings from a property
 * set, loads a JDBC driver through a chosen class loader, can run an external command before
 * connecting, opens a small pool of diagnostic connections, and builds the scheduler that most
 * later calls delegate to. All state lives in static fields, so initialize must run first, then
 * startSession, then startServices; later methods such as acquireConnection, getQueue and
 * findObject assume those fields are set. Object lookups try the scheduler's current unit first
 * and then the object factory, and user-scoped lookups also check ownership. A small encrypted
 * file in the data directory gains one usage entry each day.
 */
package com.welrelor.freedom.accounts;

import com.welrelor.data.BaseEntity;
import com.welrelor.data.RecordSource;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.context2.FileStore;
import com.welrelor.freedom.context2.FreedomServlet;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.calendar.ical.ErrorCodeException;
import com.welrelor.freedom.calendar.ical.DateValue;
import com.welrelor.freedom.calendar.ical.QueryUtil;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.web.FolderHandler;
import com.welrelor.freedom.share.Item;
import com.welrelor.freedom.share.ObjectFactory;
import com.welrelor.freedom.service.AntispamService;
import com.welrelor.freedom.service.ShareService;
import com.welrelor.freedom.service.UserService;
import com.welrelor.freedom.sync.UsageTracker;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Base64;
import com.welrelor.util.Log;
import com.welrelor.util.LongEncoder;
import com.welrelor.util.ProcessWaiter;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.Task;
import com.welrelor.util.TripleDesCipher;
import com.welrelor.util.TypedProperties;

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

/**
 * Manages the database driver, the connection pool and the transaction scheduler.
 */
public class DatabaseManager {
  /**
   * Holds the same UserDirectory instance as service, since initialize assigns both in one
   * statement; getHandler exposes it as a CommunityManager.
   */
  private static CommunityManager sessionHandler;
  private static UserDirectory service;
  private static AccountManager accounts;
  /**
   * A non-null scheduler marks initialization as done: initialize returns early when it is set,
   * and shutdown and refresh skip it while it is null.
   */
  private static com.welrelor.data.pool.ConnectionManager scheduler;
  /**
   * Keeps the property set passed to initialize, because shutdown reads its after-shutdown command
   * section from it.
   */
  private static TypedProperties config;
  /**
   * Loads the driver class both for the check in initialize and for every new driver instance in
   * openConnection.
   */
  private static ClassLoader driverLoader;
  /**
   * These three flags are set from URL prefixes in initialize; useDirectConnect also selects
   * DriverManager connections, a single attempt per open, and the extra statement run at shutdown.
   */
  static boolean blockedDriver;
  static boolean useDirectConnect;
  static boolean isNativeDriver;
  public static long lastRunTime;
  private static TypedProperties settings;
  private static TypedProperties userSettings;
  /**
   * First holds the encoded section name used to read settings, then is replaced by its padKey
   * form at the end of initialize.
   */
  public static String lookupKey;
  /**
   * Name under which applyEncryptedSettings stores the encrypted value when asked to delete the
   * cache.
   */
  public static final String propertyKey = xorToString(toCharArrayXor(""));

  /**
   * getState only ever reports MODE_DUAL or MODE_NONE, and the mode parameters of the task methods
   * are not read.
   */
  public static final int MODE_NONE = 0;
  public static final int MODE_SINGLE = 1;
  public static final int MODE_DUAL = 2;

  /**
   * Message texts, property names and SQL, used by index throughout the class; each entry is built
   * at class load by passing through toCharArrayXor and then xorToString.
   */
  private static String[] strings =
  { xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor("")),
    xorToString(toCharArrayXor(""))
  };

  /**
   * Returns null until initialize has run.
   */
  public static com.welrelor.util.jdbc.ConnectionSettings getConnectionInfo() {
    return connectionInfo;
  }

  private static com.welrelor.util.jdbc.ConnectionSettings connectionInfo;

  /**
   * Prepared in reportMasterStatus and bound with false, 1, 1; its first integer result is taken
   * as the number of accounts in use.
   */
  private static final com.welrelor.freedom.sql.SqlStatement messageBuilder = new com.welrelor.freedom.sql.SqlStatement(
  xorToString(toCharArrayXor("")));

  /**
   * The one file name inside the data directory that readCacheFile, writeCacheFile and
   * deleteCacheFile all share.
   */
  private static String cacheFileName = LongEncoder.encodeDefault(6917533039619453545L);

  /**
   * Holds the diagnostic connections opened in initialize; acquireConnection swaps broken entries
   * for new ones in place.
   */
  private static com.welrelor.oldutil.ObjectPool connectionPool;

  public static void initialize(TypedProperties p) throws Exception {
    // A second call is a no-op even when given other properties; because scheduler is assigned
    // near the end, a failure earlier leaves it null, and a retry then runs every step again.
    if (scheduler != null) {
      return;
    }

    config = p;


    connectionInfo = new com.welrelor.util.jdbc.ConnectionSettings();
    connectionInfo.url = p.getString(strings[1]);
    connectionInfo.user = p.getString(strings[26]);
    connectionInfo.password = p.getString(strings[10]);
    connectionInfo.driverName = p.getString(strings[0]);

    // A URL with this prefix is rejected before any driver is loaded.
    blockedDriver = connectionInfo.url.startsWith(strings[11]);
    if (blockedDriver) {
      throw new Exception(strings[2]);
    }

    useDirectConnect = connectionInfo.url.startsWith(strings[18]);

    isNativeDriver = connectionInfo.url.startsWith(strings[12]);


    // Direct connections use the class loader of the properties object unless daysInFuture is
    // nonzero; every other URL uses the patch class loader.
    if (useDirectConnect) {
      driverLoader = p.getClass().getClassLoader();
      if (UserAccount.daysInFuture != 0) {
        driverLoader = FreedomServlet.getPatchClassLoader();
      }
    }
    else {
      driverLoader = FreedomServlet.getPatchClassLoader();
    }

    final Driver driver;
    {
      Class clazz;
      try {
        clazz = driverLoader.loadClass(connectionInfo.driverName);
      }
      catch (ClassNotFoundException e) {
        // Reports the driver name in the message in place of the raw ClassNotFoundException.
        throw new Exception(strings[15] + connectionInfo.driverName + strings[16]);
      }


      {
        // Turns the class name into a resource path, so a.b.Driver becomes a/b/Driver plus a
        // suffix, then logs where that resource resolves, which shows the jar that supplied the
        // driver.
        String driverInfoPath = "" + clazz.getName().replace('.', '/') + strings[5];
        AbstractLogger.getInstance().logMessageAt(1, strings[24] + clazz.getResource(driverInfoPath));
      }

      // This instance only serves the version log line; openConnection creates its own instance on
      // every call.
      driver = (Driver) clazz.newInstance();

      AbstractLogger.getInstance().logMessageAt(1, strings[22] + clazz.getName() + strings[9] + driver.getMajorVersion() + '.' +
                          driver.getMinorVersion());
    }

    int connectionCount = p.getInt(strings[3]);
    if (connectionCount < 5) {
      throw new Exception(strings[23]);
    }

    // A tenth of the connections, but at least 2, is set aside for the diagnostic pool: 40 gives 4
    // and leaves 36, while 12 gives 1, raised to 2, and leaves 10.
    int diagnosticCount = connectionCount / 10;
    if (diagnosticCount < 2) {
      diagnosticCount = 2;
    }
    connectionCount -= diagnosticCount;
    // The property is lowered on purpose so the scheduler built below sees only the remainder; the
    // full total is written back right after it is created.
    p.setProperty(strings[3], Integer.toString(connectionCount));

    TypedProperties autoAction = p.getSection(strings[25]);
    // The pre-start command is off unless enabled; its wait defaults to 120 seconds, which becomes
    // 120000 ms.
    if (autoAction.isTrueOrDefault(strings[21], false)) {
      Log.logWithCode(1, 133, strings[4]);

      String command = autoAction.getProperty(strings[13]) ;
      long maximumWaitMs = autoAction.getLongDefault(strings[20], 120) * 1000;
      TypedProperties returnCodeSection;
      String[] returnCodes;
      returnCodeSection = autoAction.getSection(strings[19]);
      // Accepted exit codes are the section's values in sorted order, each parsed as an int when
      // compared; an empty section rejects every exit code.
      returnCodes = returnCodeSection.sortedValueArray();

      Process process;
      ProcessWaiter waiter;

      process = Runtime.getRuntime().exec(command);
      waiter = new ProcessWaiter(process);

      // A command that does not exit within the wait fails startup with the timeout message; one
      // that exits must return an accepted code.
      if (waiter.waitForExit(maximumWaitMs)) {
        int retCode = process.exitValue();
        boolean acceptReturnCode = false;
        // Stops at the first matching code; when daysInFuture is nonzero, only the first listed
        // code is compared.
        for (int i = 0; acceptReturnCode == false && i < returnCodes.length; ++i) {
          int allowed = Integer.parseInt(returnCodes[i]) ;
          if (retCode == allowed) {
            acceptReturnCode = true;
          }
          if (UserAccount.daysInFuture != 0) {
            break;
          }
        }
        if (!acceptReturnCode) {
          throw new Exception(strings[6] + command + strings[8] + retCode);
        }

        // Even an accepted code ends in the timeout-style exception when daysInFuture is nonzero.
        if (UserAccount.daysInFuture == 0) {
          Log.logWithCode(1, 133, strings[14]);
        }
        else {
          throw new Exception(strings[7] + command + strings[17]);
        }
      }
      else {
        throw new Exception(strings[7] + command + strings[17]);
      }
    }

    // Each slot gets up to 12 tries, 10 seconds apart; when daysInFuture is nonzero, only slot 0
    // is filled and the other slots stay null in the pool.
    final Connection[] connections = new Connection[diagnosticCount];
    for (int i = 0; i < diagnosticCount; ++i) {
      connections[i] = openConnection(12, 10000);
      if (UserAccount.daysInFuture != 0) {
        break;
      }
    }

    // Dialect detection reads the first connection, so the first open must succeed; openConnection
    // throws on its final failure.
    com.welrelor.freedom.calendar.ical.DatabaseType.detectDialect(connections[0]);


    connectionPool = new com.welrelor.oldutil.ObjectPool(connections);

    new UsageTracker(p);

    int maximumParallelism;
    // Dialect code 1 gives 2, code 3 gives 8 and any other code gives 1; when daysInFuture is
    // nonzero, the cases fall through, so every dialect ends at 1.
    switch (com.welrelor.freedom.calendar.ical.DatabaseType.getDialectCode()) {
      case 1:
        maximumParallelism = 2;
        if (UserAccount.daysInFuture == 0) {
          break;
        }
      case 3:
        maximumParallelism = 8;
        if (UserAccount.daysInFuture == 0) {
          break;
        }
      default:
        maximumParallelism = 1;
    }

    scheduler = new com.welrelor.data.pool.ConnectionManager(p, maximumParallelism, driverLoader);

    p.setProperty(strings[3], Integer.toString(connectionCount + diagnosticCount));
    sessionHandler = service = new UserDirectory(p);
    // The settings section is named by this encoded value, and lookupKey is padded only after the
    // section has been read.
    lookupKey = LongEncoder.encodeDefault(8070898716056810700L);
    settings = p.getSection(lookupKey);

    lookupKey = padKey(lookupKey);

    UserAccount.nextInstanceId();

  }

  /**
   * Needs initialize first, because service is created there; it sets the default file-store path,
   * attaches a Registrar to the directory, builds the AccountManager and reads a section whose
   * name joins two encoded values.
   */
  public static void startSession(ServerContext context) throws Exception {
    RuntimeState.getStore();

    FileStore.defaultPath = getSettings().getStringChecked(LongEncoder.encodeLowercase(-6917367395387162908L), false);

    service.store = new Registrar(context, service);
    accounts = new AccountManager(context, service);
    UserAccount.nextInstanceId();

    userSettings = context.getTypedProperties().getSection(LongEncoder.encodeDefault(6917531659860163795L) + LongEncoder.encodeDefault(8070898716056810700L));
  }

  public static void startServices(ServerContext context) throws Exception {
    // The store must be initialized before accounts.initializeSystem, which builds on it; the
    // license check follows both.
    service.store.initialize();
    accounts.initializeSystem();

    RuntimeState.getIdentity().checkLicense();

    AttachmentFactory.loadAttachmentList(settings);

    RuntimeState.getService().getTimer().schedule(new TimerTask() {
      @Override
      public void run() {
        reportMasterStatus();
      }
    }, 1200000, 86400000);
  }

  /**
   * Runs only on the master node while the antispam feature is on; it opens a scheduler
   * connection, counts accounts in use, subtracts the community count (120 in use and 100
   * communities gives 20), appends the entry to the cache file and commits.
   */
  public static void reportMasterStatus() {
    try {
      if (RuntimeState.getService().getClusterInfo().isMaster()
          && AntispamService.featureEnabled) {

        flushQueue(2);
        com.welrelor.sql.ResultSetQuery query = messageBuilder.prepare();
        query.setBoolean(1, false);
        query.setInt(2, 1);
        query.setInt(3, 1);
        int accountsInUse = QueryUtil.firstIntOrMinusOne(query);


        final int max = getHandler().countAllCommunities();
        int differenceBetweenUsagetAndMax = accountsInUse - max;

        String content = readCacheFile();
        // Appends a slash, then the absolute time, then the difference with no separator between
        // those two, to whatever the decrypted file already held.
        content += "/" + new DateValue().absoluteTime() + "" +
            differenceBetweenUsagetAndMax;
        writeCacheFile(content);
        resumeQueue();
      }
    }
    catch (Throwable t) {
      try {
        DatabaseManager.stopQueue();
      }
      catch (Throwable _t) {
        Log.logErrorAtLevel(0, _t);
      }
    }
  }

  /**
   * Does nothing while UserService.instanceId is null; the byte array passed to the cipher is
   * built from localDomain followed by instanceId.
   */
  public static void applyEncryptedSettings(String encrypted, boolean deleteCache) {
    try {
      if (UserService.instanceId != null) {
        byte[] ivec = (ShareService.localDomain + UserService.instanceId).getBytes(strings[27]);
        byte[] unencrypted = TripleDesCipher.decryptWithLength(Base64.decode(encrypted), ivec);
        String tmp = new String(unencrypted, strings[27]);
        // The decrypted text becomes the default file-store path and is also parsed as a date for
        // FolderHandler.lastCheckTime, so it must fit both uses.
        FileStore.defaultPath = tmp;

        FolderHandler.lastCheckTime = new Long(com.welrelor.freedom.calendar.ical.PatternDateFormat.create().parseDate(tmp).getTime());
        // When deleteCache is set, the old cache file is removed and the encrypted input itself is
        // stored as a property.
        if (deleteCache) {
          DatabaseManager.deleteCacheFile();
          com.welrelor.freedom.service.StoredPropertyService.instance.setStoredProperty(
              DatabaseManager.propertyKey, encrypted);
        }
      }
    }
    catch (Exception e) {
      Log.logErrorAtLevel(0, e);
      try {
        new com.welrelor.freedom.sql.NamedStatement(strings[47])
            .prepare().executeUpdate2();
        DatabaseManager.resumeQueue();
      }
      catch (Exception xe) {
        Log.logErrorAtLevel(0, xe);
      }
      throw new ErrorCodeException(strings[46]);
    }
  }

  public static void deleteCacheFile() {
    try {
      File f = new File(RuntimeState.getService().getDataDirectory(), DatabaseManager.cacheFileName);
      // The boolean result of delete is ignored, so a missing file is not an error; only
      // exceptions, such as one from resolving the data directory, become ErrorCodeException.
      f.delete();
    }
    catch (Exception e) {
      Log.logErrorAtLevel(0, e);
      throw new ErrorCodeException(strings[36]);
    }
  }

  /**
   * Closes the scheduler before the pool; for direct connections it first runs a statement on one
   * pooled connection and waits 5 seconds.
   */
  public static void shutdown() throws Exception {
    if (scheduler != null) {
      scheduler.close();
    }
    if (connectionPool != null) {
      if (useDirectConnect) {
        Statement statement = ((Connection) connectionPool.acquire()).createStatement();

        AbstractLogger.getInstance().logMessageAt(133, strings[39]);

        statement.execute(strings[44]);
        Thread.sleep(5000);

        AbstractLogger.getInstance().logMessageAt(133, strings[38]);
      }
      // The pooled connections are closed one at a time only when the connection is not direct, or
      // when daysInFuture is nonzero; each close error is logged at level 2 and the loop goes on.
      if (!useDirectConnect || UserAccount.daysInFuture != 0) {
        Object[] list;

        list = connectionPool.getItems();

        for (int i = 0; i < list.length; ++i) {
          Connection connection = (Connection) list[i];
          try {
            connection.close();
          }
          catch (Throwable t) {
            Log.logErrorAtLevel(2, t);
          }
          if (UserAccount.daysInFuture != 0) {
            break;
          }
        }
      }

      // The after-shutdown command uses the same keys as the pre-start command but defaults to a
      // 60-second wait, and its failures are only logged, never thrown.
      TypedProperties autoAction = config.getSection(strings[43]);
      if (autoAction.isTrueOrDefault(strings[21], false)) {
        Log.logLevel(133, strings[45]);
        String command = autoAction.getProperty(strings[13]) ;
        long maximumWaitMs = autoAction.getLongDefault(strings[20], 60) * 1000;
        // doCleanup only decides whether the final success message is logged.
        boolean doCleanup = true;
        TypedProperties returnCodeSection;
        String[] returnCodes;

        returnCodeSection = autoAction.getSection(strings[19]);
        returnCodes = returnCodeSection.sortedValueArray();
        Process process;
        ProcessWaiter waiter;

        process = Runtime.getRuntime().exec(command);
        waiter = new ProcessWaiter(process);
        if (waiter.waitForExit(maximumWaitMs)) {
          int retCode = process.exitValue();
          boolean acceptReturnCode = false;
          for (int i = 0; acceptReturnCode == false && i < returnCodes.length; ++i) {
            int allowed = Integer.parseInt(returnCodes[i]) ;
            if (retCode == allowed) {
              acceptReturnCode = true;
            }
            if (UserAccount.daysInFuture != 0) {
              break;
            }
          }
          if (!acceptReturnCode) {
            doCleanup = false;
            Log.logWithCode(0, 133, strings[40] + command + strings[8] + retCode);
          }
          if (UserAccount.daysInFuture != 0) {
            doCleanup = false;
            Log.logWithCode(0, 133, strings[37] + command + strings[41]);
          }
        }
        else {
          doCleanup = false;
          Log.logWithCode(0, 133, strings[37] + command + strings[41]);
        }
        if (doCleanup) {
          Log.logLevel(133, strings[42]);
        }
      }
    }
  }

  public static long getVersion() throws Exception {
    return 1;
  }

  public static CommunityManager getHandler() {
    return sessionHandler;
  }

  public static void releaseConnection(Connection connection) throws Exception {
    connectionPool.release(connection);
  }

  /**
   * Each acquired connection is checked with a query; if it is closed or the query fails, it is
   * closed quietly and replaced by a new one opened with 3 tries, 10 seconds apart, in the same
   * pool slot. Callers must pass the result to releaseConnection.
   */
  public static Connection acquireConnection() throws Exception {
    Connection result;
    result = (Connection) connectionPool.acquire();
    boolean reuseConnection = false;
    try {
      if (result.isClosed() == false) {
        Statement statement;
        statement = result.createStatement();
        statement.executeQuery(strings[50]);
        statement.close();
        reuseConnection = true;
      }
    }
    catch (Throwable t) {
      AbstractLogger.getInstance().logErrorMessageAt(4, strings[51], t);
      try {
        result.close();
      }
      catch (Throwable w) {}
    }

    if (!reuseConnection) {
      AbstractLogger.getInstance().logMessageAt(4, strings[49]);

      Connection newconnection = openConnection(3, 10000);
      connectionPool.replace(result, newconnection);

      result = newconnection;
    }
    return result;
  }

  /**
   * mode is ignored; errors are only logged, so callers go on even when no scheduler connection
   * was obtained.
   */
  public static void flushQueue(int mode) {
    try {
      scheduler.getConnection();
    }
    catch (Exception e) {
      AbstractLogger.getInstance().logMessageAt(0, strings[48]);
      AbstractLogger.getInstance().logErrorAt(0, e);
    }
  }

  /**
   * Each of these task methods ignores mode and hands its argument straight to the scheduler's
   * matching hook.
   */
  public static void submitTask(int mode, Task task) throws Exception {
    scheduler.addCallback(task);
  }

  public static void executeTask(int mode, Runnable r, boolean wait) throws Exception {
    scheduler.addPostCommit(r, wait);
  }

  public static void executeTaskLater(int mode, Runnable r, boolean wait) throws Exception {
    scheduler.pushUndo(r, wait);
  }

  public static void scheduleTask(int mode, Runnable r, boolean wait) throws Exception {
    scheduler.addFinalizer(r, wait);
  }

  /**
   * resumeQueue commits, pauseQueue flushes and stopQueue rolls back the scheduler's work,
   * whatever the method names suggest.
   */
  public static void resumeQueue() throws Exception {
    scheduler.commit();
  }

  public static void pauseQueue() throws Exception {
    scheduler.flush();
  }

  public static void stopQueue() throws Exception {
    scheduler.rollback2();
  }

  public static Connection getConnection() throws Exception {
    return scheduler.currentConnection();
  }

  public static int getState() {
    return isActive() ? MODE_DUAL : MODE_NONE;
  }

  public static boolean isActive() {
    return scheduler.isActive();
  }

  public static RecordSource getQueue() {
    return scheduler.currentUnit();
  }

  /**
   * Looks the id up in the scheduler's current unit of work only, not in the object factory.
   */
  public static BaseEntity getTask(long id) throws Exception {
    final RecordSource queue = getQueue();
    return queue.findRecord(id);
  }

  public static TypedProperties getSettings() {
    return settings;
  }

  public static TypedProperties getUserSettings() {
    return userSettings;
  }

  /**
   * Turns a missing object into FreedomObjectNotFoundException; an object owned by someone else
   * already raises FreedomSecurityException inside findObjectForUser.
   */
  public static Item getObjectForUser(UserAccount user, long objectId, int typeId) throws Exception {
    final Item obj = findObjectForUser(user, objectId, typeId);
    if (obj == null) {
      throw new FreedomObjectNotFoundException(objectId);
    }
    return obj;
  }

  public static Item findObjectForUser(UserAccount user, long objectId, int typeId) throws Exception {
    Item obj = findObject(objectId, typeId);

    if (obj == null) {
      return null;
    }
    // Ownership is checked only for objects that exist; a missing id returns null to the caller.
    if (obj.getOwnerId() != user.getUserId()) {
      throw new FreedomSecurityException(strings[29], strings[31] + objectId + strings[28] + typeId + strings[30] + user.getQualifiedName());
    }
    return obj;
  }

  public static Item getObject(long objectId, int typeId) throws Exception {
    Item obj = findObject(objectId, typeId);
    if (obj == null) {
      throw new FreedomObjectNotFoundException(objectId);
    }
    return obj;
  }

  /**
   * An entry from the current unit is used only if it is an Item; otherwise, or always when
   * daysInFuture is nonzero, the factory loads the record, and its result is cast to Item.
   */
  public static Item findObject(long objectId, int typeId) throws Exception {
    Item obj = null;
    BaseEntity object;

    object = getTask(objectId);

    if (object != null && object instanceof Item) {
      obj = (Item) object;
    }
    if (obj == null || UserAccount.daysInFuture != 0) {
      obj = (Item) ObjectFactory.getInstance().loadRecord(objectId, typeId);
    }

    return obj;
  }

  /**
   * Does nothing before initialize has created the scheduler.
   */
  public static void refresh() {
    if (scheduler != null) {
      scheduler.clearCache();
    }
  }


  /**
   * Reads the whole file into memory and decrypts it with UserAccount.keys; any failure, including
   * a missing file, gives an empty string, so the next append starts a new log.
   */
  public static String readCacheFile() {
    FileInputStream in = null;
    try {
      File f = new File(RuntimeState.getService().getDataDirectory(), cacheFileName);
      in = new FileInputStream(f);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      StreamCopier.getInstance().copyBuffered(in, out);
      byte[] decrypted = TripleDesCipher.decryptWithLength(out.toByteArray(), UserAccount.keys);
      return new String(decrypted, strings[27]);
    }
    catch (Throwable t) {
      return "";
    }
    finally {
      if (in != null) {
        try {
          in.close();
        }
        catch (IOException e) {
        }
      }
    }
  }

  /**
   * Replaces the whole file with the encrypted content; every failure is swallowed, so a lost
   * write goes unreported.
   */
  public static void writeCacheFile(String content) {
    FileOutputStream out = null;
    try {
      byte[] encrypted = TripleDesCipher.encryptWithLength(content.getBytes(strings[27]), UserAccount.keys);
      File f = new File(RuntimeState.getService().getDataDirectory(), cacheFileName);
      out = new FileOutputStream(f);
      out.write(encrypted);
    }
    catch (Throwable t) {

    }
    finally {
      if (out != null) {
        try {
          out.close();
        }
        catch (IOException e) {
        }
      }
    }
  }


  /**
   * Wraps the cache text as localDomain/instanceId/content, so domain d, id 7 and content c become
   * d/7/c, and encrypts it with the domain's bytes; on any failure it returns the fixed bytes 1,
   * 2, 3.
   */
  public static byte[] readEncryptedCache() {
    byte[] encrypted2;

    String content = readCacheFile();
    String content2 = ShareService.localDomain + "/" +
        UserService.instanceId + "/" + content;
    try {
      encrypted2 = content2.getBytes(strings[27]);
      encrypted2 = TripleDesCipher.encryptWithLength(encrypted2, (ShareService.localDomain.getBytes(strings[27])));
    }
    catch (Throwable t) {
      encrypted2 = new byte[] {
          1, 2, 3
      };
    }
    return encrypted2;
  }

  /**
   * Upper-cases the text, adds a space, then doubles it twice, giving four copies: ab becomes AB ,
   * then AB AB , then AB AB AB AB .
   */
  static String padKey(String s) {
    s = s.toUpperCase();
    s += ' ';
    s += s;
    s += s;
    return s;
  }

  /**
   * Creates a new driver instance on every call; with 3 tries and a 10000 ms delay, the attempts
   * start at about 0, 10 and 20 seconds, and the last failure is rethrown wrapped in an Exception.
   */
  private static Connection openConnection(int tries, long retryDelay) throws Exception {
    final Driver driver = (Driver) driverLoader.loadClass(connectionInfo.driverName).newInstance();


    Connection connection = null;

    if (useDirectConnect) {
      // A direct connection gets exactly one attempt, whatever tries was passed in.
      tries = 1;
    }

    for (; connection == null && tries > 0; ) {
      --tries;
      try {
        if (useDirectConnect) {
          connection = DriverManager.getConnection(connectionInfo.url, connectionInfo.user, connectionInfo.password);
        }
        // When both the direct flag and a nonzero daysInFuture hold, both branches run and
        // driver.connect replaces the DriverManager connection.
        if (!useDirectConnect || UserAccount.daysInFuture != 0) {
          Properties p = new Properties();
          p.setProperty(strings[34], connectionInfo.user);
          p.setProperty(strings[32], connectionInfo.user);
          p.setProperty(strings[33], connectionInfo.password);
          connection = driver.connect(connectionInfo.url, p);
        }
      }
      catch (Throwable t) {
        if (tries > 0) {
          Log.logErrorAtLevel(2, t);
          try {
            Thread.sleep(retryDelay);
          }
          catch (InterruptedException ie) {
            if (UserAccount.daysInFuture != 0) {
              throw new Exception(strings[35], t);
            }
          }
          if (UserAccount.daysInFuture != 0) {
            break;
          }
          continue;
        }
        throw new Exception(strings[35], t);
      }
    }

    // Every connection is serializable with auto-commit off, so each piece of work needs an
    // explicit commit or rollback.
    connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
    connection.setAutoCommit(false);

    return connection;
  }

  /**
   * A single-character input has its one char XORed with 0x6A; longer inputs pass through
   * unchanged.
   */
  private static char[] toCharArrayXor(String in) {
    final char[] out = in.toCharArray();
    if (out.length < 2) {
      out[0] ^= (char) 0x6A;
    }
    return out;
  }


  /**
   * XORs each char in place with a key chosen by position mod 5 from 42, 73, 30, 97 and 106, so
   * index 7 gives 7 mod 5 = 2 and uses 30, then returns the interned string.
   */
  private static String xorToString(char[] in) {
    for (int i = 0, l = in.length; l > i; ++i) {
      in[i] ^= (char) (i % 5 ==
                           0 ? 42 :
                           i % 5 ==
                           1 ? 73 :
                           i % 5 ==
                           2 ? 30 :
                           i % 5 ==
                           3 ? 97 : 106);
    }
    return new String(in).intern();
  }

}
