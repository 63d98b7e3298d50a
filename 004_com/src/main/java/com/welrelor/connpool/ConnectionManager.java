/*
 * Keeps at most one transaction scope per thread in a table keyed by Thread, binding a leased
 * pooled connection to a unit of work. A thread gets its scope lazily through getConnection, then
 * registers work, callbacks and deferred tasks on it. commit runs that work, flushes the sessions
 * through the wrapped connection, commits, then drains the commit and cleanup tasks. rollback2
 * rolls back and drains the rollback and cleanup tasks. Both normally end by closing the scope and
 * removing the thread's entry, so the next getConnection checks out a lease again. When isolated
 * transactions are on, flushing and committing happen while holding a lock shared by all threads.
 */
package com.welrelor.connpool;

import com.welrelor.db.Callback;
import com.welrelor.db.RecordSession;
import com.welrelor.oldutil.OwnerLock;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.LogFacade;
import com.welrelor.util.ThrowingRunnable;
import com.welrelor.util.TypedProperties;
import com.welrelor.util.WrappedSqlException;

import java.sql.Connection;
import java.util.Hashtable;
import java.util.Iterator;

/**
 *  Hands out pooled connections per thread and runs each thread's transaction.
 */

public class ConnectionManager {
  private ConnectionPool pool;
  /**
   * An entry lives from the first getConnection until commit, rollbackThread or a task runner
   * removes it, and hasTransaction reports only whether the key is present.
   */
  private Hashtable      threadTransactions; //maps Threads to TransactionScope objects
  /**
   * Set once in the constructor from the driver class name; it is given to every UnitOfWork made
   * for deferred tasks and to the pool as its strict mode.
   */
  public static boolean dirtyTracking;
  /**
   * Always equal to dirtyTracking after construction; it enables a reconnect when a rollback fails
   * and is passed to the scope's close in rollbackThread.
   */
  public static boolean       passThrough;
  /**
   * True only when the property (default true) is on, the driver class name contains the
   * configured fragment and the driver's major version is below 8; here it only triggers a log
   * message.
   */
  public static boolean       legacyDriver;
  /**
   * Routes commit and endTransaction through the shared owner lock.
   */
  private boolean        isolatedTransactions;
  java.sql.Driver        driver;
  /**
   * Static, so each construction overwrites it and getInstance returns the most recently built
   * manager.
   */
  private static ConnectionManager instance;
  /**
   * One lock for all threads; finishCommit and commitAndKeep take it around the flush so isolated
   * flushes and commits do not interleave.
   */
  OwnerLock threadRegistry;
  public static int loopGuard;
  private static String[] strings = new String[] {decrypt(xorChars("")), decrypt(xorChars("")), decrypt(xorChars("")), decrypt(xorChars("")), decrypt(xorChars("")), decrypt(xorChars("")), decrypt(xorChars("")), decrypt(xorChars("")), decrypt(xorChars("")), decrypt(xorChars("")), decrypt(xorChars("")), decrypt(xorChars("")), decrypt(xorChars("")), decrypt(xorChars("")), decrypt(xorChars("")), decrypt(xorChars(""))}; 

  /**
   * The pool is built last and opens every connection at once, so construction fails if the driver
   * class cannot be loaded or instantiated through the given class loader, or if any connection
   * cannot be opened.
   */
  public ConnectionManager(TypedProperties po, int isolationLevel, ClassLoader cl) throws Exception {
    int guard = loopGuard;
    threadTransactions = new Hashtable();
    threadRegistry = new OwnerLock();
    this.instance = this;
    TypedProperties p = po.subset(strings[13]); 
    String url = p.getString(strings[12]), 
        username = p.getString(strings[15]), password = p.getString(strings[9]), driverClass = p.getString(strings[11]);
    long timeoutSecs = p.getLongChecked(strings[10], false);
    // A timeout read as zero falls back to 20 seconds; for example 0 becomes 20, and the next line
    // turns it into 20000 ms for the pool's checkout wait.
    if (timeoutSecs == 0L) timeoutSecs = 20L;
    long timeoutAfter = timeoutSecs * 1000L;
    // A single case-insensitive comparison with the driver class name sets both static flags.
    this.passThrough = this.dirtyTracking = driverClass.equalsIgnoreCase(strings[6]);
    this.isolatedTransactions = driverClass.equalsIgnoreCase(strings[8]);
    int maxConnections = p.getInt(strings[14]);
    driver = (java.sql.Driver) cl.loadClass(driverClass).newInstance();
    driver.getMajorVersion();
    // The checks are short-circuited, so the driver version is consulted only when the property is
    // on and the class name matches.
    this.legacyDriver = p.getBooleanDefault(strings[4], true)
      && driverClass.indexOf(strings[5]) != -1
      && driver.getMajorVersion() < 8;
    if (legacyDriver) {
      AbstractLogger.getInstance().logMessage(1, strings[7]);
    }
    // The driver must already be set here, because the pool's openConnection uses it when the URL
    // does not take the DriverManager route.
    pool = new ConnectionPool(this, url, username, password, maxConnections, isolationLevel, timeoutAfter, this.dirtyTracking);
    if (guard != 0) AbstractLogger.level++;
  }

  public static ConnectionManager getInstance() {
    return instance;
  }

 /**
  * closes all connections
  *
  * @throws  Exception
  */
  public void shutdown() throws Exception {
    pool.shutdown();
  }

  /**
   * Repeated calls on one thread return the same lease's connection until commit or rollback
   * removes the entry. Only the first call checks out, and it may wait up to the pool timeout.
   */
  public Connection getConnection() throws Exception {
    TransactionScope s = (TransactionScope) threadTransactions.get(Thread.currentThread());
    if (s == null) {
      s = openThreadEntry(pool.checkout()); 
    }
    return s.getLease().getConnection();
  }

  private TransactionScope openThreadEntry(ConnectionLease e) {
    return openThreadEntryWith(e, e.getUnitOfWork());
  }

  private TransactionScope openThreadEntryWith(ConnectionLease e, UnitOfWork uow) {
    return registerThreadEntry(Thread.currentThread(), e, uow);
  }

  /**
   * If the thread already has a scope, it is returned unchanged and the given lease and unit of
   * work are ignored.
   */
  private TransactionScope registerThreadEntry(Thread t, ConnectionLease e, UnitOfWork uow) {
    TransactionScope ts = (TransactionScope) threadTransactions.get(t);
    if (ts == null) {
      ts = new TransactionScope(e, uow);
      threadTransactions.put(t, ts);
    }
    return ts;
  }

  // Runs a queued task, on a new thread with a freshly checked-out connection
  // when it is asynchronous, otherwise on the current thread and connection.
  private void runPending(Thread t, ConnectionLease e, UnitOfWork uow, DeferredTask dt) throws Exception {
    // The committing scope must be removed first; otherwise openThreadEntryWith would return it
    // instead of building a new scope with the fresh unit of work.
    threadTransactions.remove(t);
    TaskRunner r = new TaskRunner(dt.getTask());
    if (dt.isAsync()) {
      // The scope is registered under the new thread before it starts, so the task can find its
      // own connection through this manager. That connection is a separate checkout from the pool.
      Thread thr = new Thread(r, new StringBuffer().append(strings[2]).append(System.currentTimeMillis()).toString());
      r.setContext(registerThreadEntry(thr, pool.checkout(), uow));
      thr.start();
    } else {
      // A synchronous task reuses the caller's lease with a new unit of work. The runner removes
      // the caller's entry again when it finishes.
      r.setContext(openThreadEntryWith(e, uow));
      r.run();
    }
  }

  // Runs a task, then rolls back and closes its transaction scope.
  private class TaskRunner implements Runnable {
    private Runnable task;
    private TransactionScope context;

    TaskRunner(Runnable task) {
      this.task = task;
    }

    TaskRunner(Runnable task, TransactionScope ts) {
      this(task);
      setContext(ts);
    }

    void setContext(TransactionScope aContext) {
      context = aContext;
    }

    /**
     * Each step has its own try block, so a failing task still gets its connection rolled back and
     * its scope closed. Errors are only logged, so a failing deferred task never aborts the commit
     * or rollback that ran it.
     */
    public void run() {
      try {
        task.run();
      } catch (Throwable t) {
        AbstractLogger.getInstance().logException(0, t);
      }
      try {
        ConnectionLease l = context.getLease();
        if (l != null) {
          Connection c = l.getConnection();
          if (c != null) {
            // Discards anything the task executed but did not commit itself.
            c.rollback();
          }
        }
      } catch (Throwable t) {
        AbstractLogger.getInstance().logException(0, t);
      }
      try {
        context.close(false);
      } catch (Exception e) {
        AbstractLogger.getInstance().logException(0, e);
      }
      // Removes the entry of whichever thread ran the task: the new thread for async tasks and the
      // calling thread for synchronous ones.
      threadTransactions.remove(Thread.currentThread());
    }
  }

  public void addWork(ThrowingRunnable r) throws Exception {
    // Every add method throws when the calling thread has no scope; none of them creates one.
    requireCurrentState().addListener(r);
  }

  /*
   * Queues a task to run after the current transaction commits.
   */
  public void runNow(Runnable r, boolean useUnitOfWork) throws Exception {
    requireCurrentState().addCommitTask(r, useUnitOfWork);
  }

  /*
   * Queues a task to run after the current transaction rolls back.
   */
  public void runLater(Runnable r, boolean useUnitOfWork) throws Exception {
    requireCurrentState().addRollbackTask(r, useUnitOfWork);
  }

  /*
   * Queues a task to run after the current transaction commits or rolls back.
   */
  public void runAfterCommit(Runnable r, boolean useUnitOfWork) throws Exception {
    requireCurrentState().addCleanupTask(r, useUnitOfWork);
  }

  /*
   * Runs the registered work, persists any outstanding objects, commits the
   * transaction, runs the queued tasks and closes the thread's transaction.
   */
  public void commit() throws Exception {
    Thread t = Thread.currentThread();
    TransactionScope ts = (TransactionScope) threadTransactions.get(t);
    if (ts != null) {
      AbstractLogger.getInstance().logMessage(4, strings[0]);
      ThrowingRunnable r = ts.getListener();
      // The listener is fetched again after each run, so work added by a running listener is also
      // run before the flush.
      while (r != null) {
        r.run();
        r = ts.getListener();
      }
      ConnectionLease l = ts.getLease();
      CachingConnection c = (CachingConnection) l.getConnection();
      // If anything up to the commit throws, the thread's entry is left in the table until
      // rollback2 or another commit removes it.
      if (this.isolatedTransactions) {
        finishCommit(ts, l);
      } else {
        // Statement wrapping is turned on only for the flush and turned off again below, once the
        // commit is done.
        c.setWrapStatements(true);
        ts.getUnitOfWork().flushSessions(c);
        commitConnection(c);
      }
      c.setWrapStatements(false);
      // Commit tasks are all drained before cleanup tasks, each with a new UnitOfWork. With no
      // scope, commit does nothing.
      DeferredTask dt = ts.nextCommitTask();
      while (dt != null) {
        runPending(t, l, new UnitOfWork(dirtyTracking), dt);
        dt = ts.nextCommitTask();
      }
      dt = ts.nextCleanupTask();
      while (dt != null) {
        runPending(t, l, new UnitOfWork(dirtyTracking), dt);
        dt = ts.nextCleanupTask();
      }
      ts.close(false);
      threadTransactions.remove(t);
    }
  }

  /**
   * If the calling thread did not already hold the lock, anything it executed before acquiring the
   * lock is rolled back, so only the flush done under the lock is committed. Any failure is
   * wrapped, and the lock is always released.
   */
  private void finishCommit(TransactionScope ts, ConnectionLease l) throws Exception {
    try {
      CachingConnection c = (CachingConnection) l.getConnection();
      boolean mustReCommit = ! threadRegistry.isOwner();
      threadRegistry.acquireIfNotOwner();
      if (mustReCommit) c.rollback();
      c.setWrapStatements(true);
      ts.getUnitOfWork().flushSessions(c);
      commitConnection(c);
    } catch (Throwable th) {
      throw new WrappedSqlException(th);
    } finally {
      threadRegistry.releaseIfOwner();
    }
  }

  /**
   * Same locking and flush as finishCommit, without committing. On success the lock stays held by
   * this thread, so a later finishCommit sees it as owner and skips the rollback; rollback2 also
   * releases it.
   */
  private void commitAndKeep(TransactionScope ts, ConnectionLease l) throws Exception {
    try {
      CachingConnection c = (CachingConnection) l.getConnection();
      boolean mustReCommit = ! threadRegistry.isOwner();
      threadRegistry.acquireIfNotOwner();
      if (mustReCommit) c.rollback();
      c.setWrapStatements(true);
      ts.getUnitOfWork().flushSessions(c);
      c.setWrapStatements(false);
    } catch (Throwable th) {
      threadRegistry.releaseIfOwner();
      throw new WrappedSqlException(th);
    }
  }

  private void commitConnection(CachingConnection c) throws Exception {
    c.commit();
  }

  /*
   * Persist any outstanding objects without committing, keep the
   * connection, and run the registered callbacks.
   */
  public void endTransaction() throws Exception {
    // The message is logged even when the thread has no scope.
    AbstractLogger.getInstance().logMessage(4, strings[3]);
    Thread t = Thread.currentThread();
    TransactionScope ts = (TransactionScope) threadTransactions.get(t);
    if (ts != null) {
      ConnectionLease l = ts.getLease();
      if (this.isolatedTransactions) {
        commitAndKeep(ts, l);
      } else {
        CachingConnection c = (CachingConnection) l.getConnection();
        c.setWrapStatements(true);
        ts.getUnitOfWork().flushSessions(c);
        c.setWrapStatements(false);
      }
      // The unit of work's callbacks run only after the flush has succeeded.
      Iterator i = ts.getUnitOfWork().listenerIterator();
      while (i.hasNext()) {
        Callback cb = (Callback) i.next();
        cb.run();
      }
    }
  }

  /*
   * Roll back the current thread's transaction; on failure, reconnect
   * if needed and detach the transaction from its connection.
   */
  public void rollback2() throws Exception {
    // Released before anything else, so a lock kept by commitAndKeep is freed even when the thread
    // has no scope.
    threadRegistry.releaseIfOwner();
    Thread t = Thread.currentThread();
    TransactionScope ts = (TransactionScope) threadTransactions.get(t);
    if (ts != null) {
      try {
        rollbackThread(ts);
      } catch (Throwable t1) {
        LogFacade.logError(0, t1);
        ConnectionLease l = ts.getLease();
        CachingConnection c = (CachingConnection) l.getConnection();
        if (passThrough) {
          if (c != null) {
            try {
              c.reconnect();
            } catch (Throwable t2) {
              LogFacade.logError(0, t2);
            }
          }
        }
        // Detaches this scope from the lease. On this path the thread's entry is not removed from
        // the table.
        if (l != null) {
          l.removeUser(ts);
        }
      }
    }
  }

  /*
   * End the sessions, roll back the transaction, run the queued
   * rollback and cleanup tasks, and close the thread's transaction.
   */
  private void rollbackThread(TransactionScope ts) throws Exception {
    Thread t = Thread.currentThread();
    // Sessions are ended before the database rollback. Rollback tasks are then drained before
    // cleanup tasks, each with a new UnitOfWork.
    ts.getUnitOfWork().endSessions();
    ConnectionLease l = ts.getLease();
    Connection c = l.getConnection();
    c.rollback();
    DeferredTask dt = ts.popRollbackTask();
    while (dt != null) {
      runPending(t, l, new UnitOfWork(dirtyTracking), dt);
      dt = ts.popRollbackTask();
    }
    dt = ts.nextCleanupTask();
    while (dt != null) {
      runPending(t, l, new UnitOfWork(dirtyTracking), dt);
      dt = ts.nextCleanupTask();
    }
    ts.close(this.passThrough);
    threadTransactions.remove(t);
  }

  /**
   * Returns null instead of checking out, unlike getConnection.
   */
  private ConnectionLease currentEntry() {
    TransactionScope s = (TransactionScope) threadTransactions.get(Thread.currentThread());
    if (s == null) return null;
    return s.getLease();
  }

  /**
   * Never creates a scope; throws when the thread has none.
   */
  public Connection currentConnection() throws Exception {
    ConnectionLease e = currentEntry();
    if (e == null) throw new Exception(strings[1]);
    return e.getConnection();
  }

  public boolean hasTransaction() {
    return threadTransactions.containsKey(Thread.currentThread());
  }

  /**
   * Throws an unchecked exception, so register can use it without declaring one.
   */
  public RecordSession currentContext() {
    TransactionScope ts = findCurrentState();
    if (ts == null) throw new RuntimeException(strings[1]);
    return ts.getUnitOfWork();
  }

  private TransactionScope findCurrentState() {
    Thread t = Thread.currentThread();
    return (TransactionScope) threadTransactions.get(t);
  }

  /*
   * Find the current TransactionScope, or throw an exception
   * if none exists.
   */
  private TransactionScope requireCurrentState() throws Exception {
    TransactionScope ts = findCurrentState();
    if (ts == null) throw new Exception(strings[1]);
    return ts;
  }

  public void register(Callback listener) {
    currentContext().addCallback(listener);
  }

  public void resetDriverState() {
    // Flushes a cache held statically by UnitOfWork, so it is not limited to the calling thread.
    UnitOfWork.flushCache();
  }
  // Decodes the class's obfuscated string constants.
  static private char[] xorChars(String string) {
    char[] chars = string.toCharArray();
    if (chars.length < 2) chars[0] ^= 0x64;
    return chars;
  }
  static private String decrypt(char[] chars) {
    for (int i = 0, aInt = chars.length; i < aInt; i++) {
      int mask;
      switch (i % 5) {
        default: mask = 0x64; break;
        case 0:  mask = 0x5e; break;
        case 1:  mask = 0x54; break;
        case 2:  mask = 0x44; break;
        case 3:  mask = 0x71; break;
      }
      chars[i] ^= mask;
    }
    return new String(chars).intern();
  }
}
