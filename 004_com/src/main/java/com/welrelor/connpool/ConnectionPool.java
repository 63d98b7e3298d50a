/*
 * A fixed-size connection pool whose constructor opens all maxConnections connections up front.
 * Each one is wrapped in a caching connection with its own unit of work and a lease that records
 * its slot index. checkout waits up to the timeout for a free index, checks the connection with a
 * query and replaces it through reconnect until one passes, then starts usage tracking. release
 * closes statements, stops tracking and frees the index. shutdown marks the pool closed so later
 * checkouts fail, then closes every connection. describe lists each slot's usage record for the
 * timeout log.
 */
package com.welrelor.connpool;

import com.welrelor.oldutil.IndexPool;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.LogFacade;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 *  A connection pool.
 */

public class ConnectionPool {
  /**
   * Hands out indexes into connections; an index stays held from checkout to release.
   */
  private IndexPool slots;
  /**
   * Same length as maxConnections. Reconnecting replaces the lease at its index, so callers should
   * not keep references across checkouts.
   */
  private ConnectionLease [] connections;
  private long         timeoutMillis;
  ConnectionManager owner;
  /**
   * When set and level-4 logging is on, each checkout dumps the caller's stack.
   */
  boolean       traceStacks = false;
  /**
   * Static and overwritten by each construction.
   */
  private static ConnectionPool instance = null;
  private String             url, user, password;
  /**
   * Used only when connecting through the driver directly rather than DriverManager.
   */
  private Properties         connectionProps = new Properties();
  boolean       strictMode;
  /**
   * A value of -1 keeps the driver's default isolation.
   */
  private int                isolationLevel;
  boolean useDriverManager;
  private boolean            closed;
  private static String[] strings = new String[] {decrypt(xorChars("")), decrypt(xorChars("")), decrypt(xorChars("")), decrypt(xorChars("")), decrypt(xorChars("")), decrypt(xorChars("")), decrypt(xorChars("")), decrypt(xorChars("")), decrypt(xorChars("")), decrypt(xorChars("")), decrypt(xorChars("")), decrypt(xorChars("")), decrypt(xorChars("")), decrypt(xorChars("")), decrypt(xorChars("")), decrypt(xorChars("")), decrypt(xorChars("")), decrypt(xorChars(""))}; 

  public ConnectionPool(ConnectionManager owner, String url, String username, String password, int maxConnections, int isolationLevel, long timeoutAfter, boolean strictMode) throws Exception {
    this.owner = owner;
    instance = this;
    slots = new IndexPool(maxConnections);
    connections = new ConnectionLease[maxConnections];
    timeoutMillis = timeoutAfter;
    this.url = url;
    user = username;
    this.password = password;
    this.strictMode = strictMode;
    this.isolationLevel = isolationLevel;
    connectionProps.setProperty(strings[1], username);
    connectionProps.setProperty(strings[3], username);
    connectionProps.setProperty(strings[0], password);
    // The URL prefix alone picks between DriverManager and the manager's loaded driver.
    useDriverManager = this.url.startsWith(strings[2]);
    // Any failure to open one connection aborts construction.
    for (int i = 0; i < maxConnections; i++) {
      connections[i] = createEntry(i);
    }
    if (AbstractLogger.level != 0) ConnectionManager.loopGuard++;
  }

  /**
   * Retries without limit. The inner loop waits 5 seconds after each failed open. The outer loop
   * checks the new connection with a statement, and if that fails, closes it on the next pass and
   * opens another. It returns only a checked lease, so the caller can block indefinitely while the
   * database is unreachable.
   */
  private ConnectionLease reconnect(int i) throws Exception {
    boolean connectOK = false;
    ConnectionLease e = null;
    CachingConnection c = null;
    AbstractLogger log = AbstractLogger.getInstance();
    boolean firstTime = true;
    while (!connectOK) {
      // The first pass has no earlier failed connection to close.
      if (! firstTime) {
        try {
          c.close();
        } catch (Throwable t) {
        }
      } else firstTime = false;
      boolean open = false;
      while (! open) {
        try {
          e = createEntry(i);
          open = true;
        } catch (Throwable t) {
          log.logMessageException(0, strings[8], t);
          Thread.sleep(5000);
        }
      }
      c = (CachingConnection) e.getConnection();
      try {
        PreparedStatement s = c.getRawConnection().prepareStatement(strings[7]);
        s.execute();
        s.close();
        connectOK = true;
      } catch (Throwable t) {
        log.logMessageException(4, strings[9], t);
      }
    }
    return e;
  }
  
  Connection openConnection() throws SQLException {
    Connection c;
    if (useDriverManager) {
      c = DriverManager.getConnection(this.url, this.user,
              this.password);
    } else {
      c = owner.driver.connect(url, connectionProps);
    }
    if (this.isolationLevel != -1) c.setTransactionIsolation(this.isolationLevel);
    // Auto-commit is always off, so work is committed only through an explicit commit.
    c.setAutoCommit(false);
    return c;
  }

  /**
   * The index is stored in the lease so release frees the same slot.
   */
  private ConnectionLease createEntry(int ix) throws Exception {
    Connection c = openConnection();
    CachingConnection cw = new CachingConnection(this.owner, c, strictMode);
    UnitOfWork uow = new UnitOfWork(strictMode);
    return new ConnectionLease(this, cw, uow, ix);
  }
  
  /**
   * Locks a connection for use by the caller.
   */
  public ConnectionLease checkout() throws Exception {
    if (this.closed) {
      throw new SQLException(strings[14]);
    }
    ConnectionLease e;
    int ix;
    CachingConnection c = null;
    AbstractLogger log = AbstractLogger.getInstance();
    if (log.isLoggable(4)) {
      log.logMessage(4, 
        new StringBuffer().append(strings[12]).append(slots.countInUse()).append("").append(connections.length).append(strings[5]).append(Thread.currentThread().getName()).append(strings[15]).toString()
      );
      if (traceStacks) {
        Thread.currentThread();
        Thread.dumpStack();
      }
    }
    // Returns -1 when no slot frees up within timeoutMillis; the snapshot of every slot is then
    // logged before failing.
    ix = slots.acquireWithTimeout(timeoutMillis);
    if (ix == -1) {
      LogFacade.log(0, new StringBuffer().append(strings[10]).append(describe()).toString());
      throw new SQLException(strings[11]);
    }
    e = connections[ix];
    if (log.isLoggable(4)) {
      log.logMessage(4, 
        new StringBuffer().append(strings[6]).append(ix).append(strings[16]).append(slots.countInUse()).append("").append(connections.length).append(strings[5]).append(((CachingConnection) e.getConnection()).getRawConnection()).toString()
      );
    }

    boolean ok = false;
    // A closed connection or a failed check query leads to a close and a reconnect into the same
    // index. The slot stays held throughout, so the caller gets a working lease or waits.
    while (!ok)  {
      c = (CachingConnection) e.getConnection();
      try {
        if (!c.isClosed()) {
          Statement s = c.getRawConnection().createStatement();
          s.executeQuery(strings[7]);
          s.close();
          ok = true;
        }
      }  catch (Throwable t) {
        log.logMessageException(4, strings[9], t);
        try {
          c.close();
        } catch (Throwable t2) {
        }
      }
      if (!ok) {
        log.logMessage(4, strings[13]);
        e = reconnect(ix);
        connections[ix] = e;
      }
    }
    // Wrapping is reset and tracking started on each checkout; release stops tracking.
    c.setWrapStatements(false);
    c.startTracking();
    return e;
  }

  public void release(ConnectionLease e) {
    AbstractLogger log = AbstractLogger.getInstance();
    CachingConnection c = ((CachingConnection) e.getConnection());
    // Statements are closed and tracking stopped before the slot is freed, so the next holder
    // starts clean.
    c.closeStatements();
    c.stopTracking();
    int ix = e.getIndex();
    slots.release(ix);
    if (log.isLoggable(4)) {
      log.logMessage(4, 
        new StringBuffer().append(strings[6]).append(ix).append(strings[4]).append(slots.countInUse()).append("").append(connections.length).append(strings[5]).append(c.getRawConnection()).toString()
      );
    }
  }

 /**
  * Closes each connection from the pool.
  *
  * @throws  Exception
  */
  public void shutdown() throws Exception {
    // The flag is set first, so checkouts fail from now on. Leases still checked out are closed as
    // well.
    this.closed  = true;
    for (int i = 0; i < connections.length; i++) {
      connections[i].getConnection().close();
    }
  }

  public static ConnectionPool getInstance() {
    return instance;
  }

  /**
   * One usage record per slot, in slot order.
   */
  public UsageRecord[] getSnapshots() {
    int len = connections.length;
    UsageRecord[] result = new UsageRecord[len];
    for (int i = 0; i < len; i++) {
      result[i] = ((CachingConnection) connections[i].getConnection()).getTracker();
    }
    return result;
  }

  public String describe() {
    StringBuffer ab = new StringBuffer();
    UsageRecord[] snapshots = getSnapshots();
    for (int i = 0; i < snapshots.length; i++) {
      ab.append(new StringBuffer().append(i + "").append(strings[17]).toString());
      ab.append(snapshots[i].toString());
    }
    return ab.toString();
  }

  // Decodes the class's obfuscated string constants.
  static private char[] xorChars(String string) {
    char[] chars = string.toCharArray();
    if (chars.length < 2) chars[0] ^= 0x52;
    return chars;
  }
  static private String decrypt(char[] chars) {
    for (int i = 0, aInt = chars.length; i < aInt; i++) {
      int mask;
      switch (i % 5) {
        default: mask = 0x52; break;
        case 0:  mask = 0x46; break;
        case 1:  mask = 0x04; break;
        case 2:  mask = 0x16; break;
        case 3:  mask = 0x20; break;
      }
      chars[i] ^= mask;
    }
    return new String(chars).intern();
  }
}
