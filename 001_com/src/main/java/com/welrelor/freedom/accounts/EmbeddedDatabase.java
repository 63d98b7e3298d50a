/*
 * Holds the process-wide database state in static fields and wraps a TransactionManager that the
 * rest of the server calls through. connect must run first: it opens one connection outside the
 * pool, prepares the schema, detects the database type, builds the TransactionManager and the
 * UserDirectory, and narrows the settings. initialise then attaches a Registrar and the file store
 * path. afterStart initialises that store, the folder tree and the attachments. shutdown releases
 * the pool before the raw connection. Most other public methods forward directly to the
 * TransactionManager.
 */
package com.welrelor.freedom.accounts;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;


import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.bootstrap.FileStore;
import com.welrelor.freedom.bootstrap.ServerServlet;
import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.freedom.support.BaseSchema;
import com.welrelor.freedom.support.DatabaseType;
import com.welrelor.persistency.PersistentObject;
import com.welrelor.persistency.RecordStore;
import com.welrelor.persistency.cache.TransactionManager;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.LongEncoder;
import com.welrelor.util.ThrowingRunnable;

public class EmbeddedDatabase
{

  private static String startInternalServer(ConfigProperties settings) throws
      Exception
  {
    int port;
    // Probes ports upward from 9001, and a port counts as free if a ServerSocket can bind it: with
    // 9001 and 9002 busy, 9003 is chosen. Port 65534 is the last one tried before giving up.
    for (int ttport = 0; ; )
    {
      try
      {
        port = ttport + 9001;
        ServerSocket ss = new ServerSocket(port);
        // The socket is closed at once so the database server started below can bind the same
        // port.
        ss.close();
        ss = null;
        break;
      }
      catch (Exception e)
      {
        // ignore
      }
      ttport++;
      if (ttport + 9001 == 65535)
      {
        throw new Exception(
            "Could not open a server port for the internal database server");
      }
    }

    // Everything after the second colon is taken as the database path: 'jdbc:hsqldb:/data/db'
    // gives '/data/db'.
    String fullUrl = settings.getString("DB.Url");
    int firstColon = fullUrl.indexOf(':');
    int secondColon = fullUrl.indexOf(':', firstColon + 1);
    String databasePath = fullUrl.substring(secondColon + 1);

    String[] args = new String[]
        {
        "-database", databasePath, "-port", Integer.toString(port),
        "-no_system_exit", "true"
    };

    // The HSQLDB server class is looked up by name at run time, so it only has to be on the class
    // path when this method runs.
    Class cls = Class.forName("org.hsqldb.Server");
    Method method = cls.getMethod("main", new Class[]
                                  {args.getClass()});

    DatabaseServerThread ti = new
                              DatabaseServerThread(method, args,
        "HSQL_Internal_DB");
    // As a daemon thread, the server does not keep the JVM alive on its own.
    ti.setDaemon(true);
    ti.start();

    // wait for the db to start
    if (!waitForServer(port, 200000))
    {
      // 200000 ms gives the server up to 200 seconds to accept a connection.
      throw new Exception("Timeout waiting for the internal db to start");
    }

    return fullUrl.substring(0, secondColon + 1) + "hsql://localhost:" + port;
  }

  /**
   * The served HSQLDB server gives no start signal: the db has started once its port takes a connection.
   */
  private static boolean waitForServer(int port, long timeout) throws InterruptedException
  {
    long end = System.currentTimeMillis() + timeout;
    // The deadline is fixed once before the loop, so a slow connect attempt counts against it;
    // each refused connect waits 100 ms before the next try.
    while (System.currentTimeMillis() < end)
    {
      try
      {
        new java.net.Socket("127.0.0.1", port).close();
        return true;
      }
      catch (java.io.IOException e)
      {
        Thread.sleep(100);
      }
    }
    return false;
  }

  public static ConfigProperties getSettings()
  {
    return settings;
  }

  public static PersistentObject getPersistent(long transactionKey) throws
      Exception
  {
    return getPersistencyFactory().load(transactionKey);
  }

  public static RecordStore getPersistencyFactory()
  {
    return persistenceManager.getUnitOfWork();
  }

  public static boolean isRunning()
  {
    return persistenceManager.isInTransaction();
  }

  public static int getStatus()
  {
    // Reports 2 while the TransactionManager is in a transaction and 0 otherwise.
    return isRunning() ? 2 : 0;
  }

  public static Connection getConnection() throws java.lang.Exception
  {
    return persistenceManager.getConnection();
  }

  public static void startStore() throws Exception
  {
    persistenceManager.rollback2();
  }

  public static void commitStore() throws Exception
  {
    persistenceManager.flush();
  }

  public static void rollbackStore() throws Exception
  {
    persistenceManager.commit();
  }

  public static void runInTransaction(int i, Runnable task,
                                      boolean async) throws Exception
  {
    persistenceManager.addCommitTask(task, async);
  }

  public static void runInSession(int i, Runnable task,
                                  boolean async) throws Exception
  {
    persistenceManager.addRollbackTask(task, async);
  }

  public static void runInBatch(int i, Runnable task,
                                boolean async) throws Exception
  {
    persistenceManager.addPostCommitTask(task, async);
  }

  public static void runTask(int i, ThrowingRunnable task) throws Exception
  {
    persistenceManager.addFlushTask(task);
  }

  public static void beginTransaction(int i)
  {
    // Failures are logged at level 0 and swallowed, so callers cannot tell whether a connection
    // was obtained.
    try
    {
      persistenceManager.getCurrentConnection();
    }
    catch (Exception ex)
    {
      LeveledLogger.getInstance().log(0,
                                      "Can't begin transaction:");
      LeveledLogger.getInstance().log(0, ex);
    }

  }

  /**
   * Uppercases the text, appends one space and doubles the result twice, giving four copies: 'ab'
   * becomes 'AB AB AB AB '.
   */
  static String toKeyForm(String s)
  {
    String k = s.toUpperCase() + SPACE;
    k += k;
    k += k;
    return k;
  }

  private static final char SPACE = ' ';
  public static String sessionKey;
  private static ConfigProperties settings;
  /**
   * The one connection connect opens outside the pool; shutdown handles it separately from the
   * pool.
   */
  private static Connection connection;
  private static TransactionManager
      persistenceManager;
  private static UserDirectory
      sessionManager;
  /**
   * The same UserDirectory instance as sessionManager, exposed through getSessionManager.
   */
  private static DomainDao
      sessionFactory;
  public static final int DB_TYPE_ZERO = 0;
  public static final int DB_TYPE_TWO = 1;
  public static final int DB_TYPE_SQL_TWO = 2;
  public static long lastAccessTime;
  /**
   * Set by connect from the URL prefix: hsqlEmbedded for 'jdbc:mckoi:', hsqlActive for
   * 'jdbc:mysql:' and hsqlIgnored for 'jdbc:hsqldb:'.
   */
  static boolean hsqlActive;
  static boolean hsqlEmbedded;
  static boolean hsqlIgnored;

  static Connection getRawConnection()
  {
    return connection;
  }

  public static DomainDao
      getSessionManager()
  {
    return sessionFactory;
  }

  public static long getLatestId() throws java.lang.Exception
  {
    long value = 1;
    return value;
  }

  public static void shutdown() throws Exception
  {
    // The pool is shut down first; the raw connection, opened separately in connect, is handled
    // after it.
    if (persistenceManager != null)
    {
      persistenceManager.shutdownPool();
    }

    if (connection != null)
    {
      // For 'jdbc:mckoi:' URLs the database is stopped with a SHUTDOWN statement followed by a
      // fixed 5-second wait, instead of closing the connection.
      if (hsqlEmbedded)
      {
        Statement s = connection.createStatement();
        LeveledLogger.getInstance().log(133,
            "Shutting down embedded database...");
        s.execute("SHUTDOWN");
        Thread.sleep(5000);
        LeveledLogger.getInstance().log(133,
            "Embedded database shut down successfully");
      }
      else
      {
        connection.close();
      }
    }
  }

  public static void afterStart(ServerContext ctx) throws Exception
  {
    // Depends on initialise having assigned sessionManager.store; called earlier, this fails on a
    // null store.
    sessionManager.store.initialize();

    ServiceRegistry.getFolderTree().initialize();

    AttachmentFactory.loadAttachments(settings);
  }

  public static void initialise(ServerContext context) throws Exception
  {
    ServiceRegistry.getFileService();

    // set the file store base path
    FileStore.
        basePath = ((ConfigProperties)getSettings()).
                   getRawString(
        LongEncoder.encodeLowercase(-6917367395387162908L), false);

    // sessionManager is only assigned in connect, so connect must have run before this line.
    sessionManager.
        store = new Registrar(context, sessionManager);
    UserAccount.refreshCache();
  }

  public static void connect(ConfigProperties settings) throws Exception
  {
    // The null check makes connect a one-time setup: later calls return without reading the
    // settings.
    if (persistenceManager == null)
    {
      String dbUrl = settings.getString("DB.Url");
      String dbUsername = settings.getString("DB.Username");
      String dbPassword = settings.getString("DB.Password");
      String dbJdbcDriver = settings.getString("DB.JdbcDriver");

      // 'jdbc:hsqldb:' URLs are rejected before any driver is loaded.
      hsqlIgnored = dbUrl.startsWith("jdbc:hsqldb:");
      if (hsqlIgnored)
      {
        throw new
            Exception(
            "This version of Workhub does no longer support HypersonicSQL as database. Please reinstall your previous version and migrate database using the Workhub Migration Wizard available at http://www.workhub.example/tools.html");
      }

      hsqlEmbedded = (dbUrl.startsWith("jdbc:mckoi:"));
      hsqlActive = (dbUrl.startsWith("jdbc:mysql:"));

      ClassLoader loader;
      // Drivers for 'jdbc:mckoi:' load through the settings object's class loader and all others
      // through the servlet's loader; the chosen loader is also handed to the TransactionManager.
      if (hsqlEmbedded)
      {
        loader = settings.getClass().getClassLoader();
      }
      else
      {
        loader = ServerServlet.getClassLoader2();
      }
      Driver driver = (Driver)loader.
                      loadClass(dbJdbcDriver).newInstance();

      int numConnections = settings.getInt("DB.NumConnections");
      // One connection is kept outside the pool, so at least 2 are needed. With
      // DB.NumConnections=5, the raw connection takes one and 4 is written back into settings
      // before they reach the TransactionManager.
      if (numConnections < 2)
      {
        throw new Exception(
            "Parameter DB.NumConnections too low: must be at least 2");
      }
      numConnections--;
      settings.setProperty("DB.NumConnections", Integer.toString(numConnections));
      // 'jdbc:mckoi:' URLs go through DriverManager; other URLs call the loaded driver directly,
      // with both 'user' and 'username' set to the configured name.
      if (hsqlEmbedded)
      {
        connection = DriverManager.getConnection(dbUrl, dbUsername, dbPassword);
      }
      else
      {
        Properties p = new Properties();
        p.setProperty("user", dbUsername);
        p.setProperty("username", dbUsername);
        p.setProperty("password", dbPassword);
        connection = driver.connect(dbUrl, p);
      }
      connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
      // With auto-commit off, work on this connection stays uncommitted until it is committed
      // explicitly.
      connection.setAutoCommit(false);
      // a new database gets its tables and its DATABASE row first
      BaseSchema.createIfMissing(connection, dbUrl);
      DatabaseType.detectDatabaseType(connection);
      // Pooled connections use READ_UNCOMMITTED unless the detected code is HSQL_CODE
      // (SERIALIZABLE) or POSTGRES_CODE (READ_COMMITTED).
      int isolationLvl = Connection.TRANSACTION_READ_UNCOMMITTED;
      switch (DatabaseType.getDatabaseTypeCode())
      {
        case DatabaseType.HSQL_CODE:
        {
          isolationLvl = Connection.TRANSACTION_SERIALIZABLE;
        }
        break;
        case DatabaseType.POSTGRES_CODE:
        {
          isolationLvl = Connection.TRANSACTION_READ_COMMITTED;
        }
        break;
      }
      persistenceManager = new TransactionManager(
          settings, isolationLvl, loader);
      sessionFactory = sessionManager = new UserDirectory(settings);
      // settings is narrowed with the key as decoded, and only afterwards is sessionKey replaced
      // by its four-copy form, so these steps must stay in this order.
      sessionKey = LongEncoder.encodeDefault(
          8070898716056810700L);
      EmbeddedDatabase.settings = settings.subset(sessionKey);
      sessionKey = toKeyForm(sessionKey);

      // Runs last, once settings, persistenceManager and sessionManager are all set.
      UserAccount.refreshCache();
    }
  }
}
