/*
 * Keeps an array of Session2 slots, each holding a TracingConnection and a UnitOfWork, and hands
 * them out through a SlotPool that tracks which slot indexes are leased. borrow() acquires a free
 * index, checks that slot's connection (replacing it via openSlot when it has been idle past
 * maxIdleMillis, is closed or fails a test query) and starts a transaction; release() clears
 * statements, stops the transaction and frees the index stored as the session's depth. Connections
 * come from DriverManager or the owner's driver depending on the URL prefix, with autocommit
 * turned off. The most recently constructed pool is reachable through the static getInstance().
 */
package com.welrelor.data.pool;

import com.welrelor.oldutil.SlotPool;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Log;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class ConnectionPool {

    /**
     * Its indexes address the slots array, so both are sized alike in the constructor.
     */
    private SlotPool indexer;
    private Session2[] slots;
    /**
     * Passed to acquireTimed on each borrow.
     */
    private long leaseKey;
    ConnectionManager owner;
    boolean traceStacks = false;
    /**
     * Overwritten by every constructor call, so getInstance returns the pool built last.
     */
    private static ConnectionPool instance;
    private String url;
    private String user;
    private String password;
    /**
     * Holds the credentials handed to the owner's driver in openConnection.
     */
    private Properties properties = new Properties();
    boolean strictMode;
    private int isolationLevel;
    boolean useDriverManager;
    boolean enableTimeouts;
    private boolean closed;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, that is 30 minutes; a connection last used longer ago than
     * this is replaced on borrow instead of being tested.
     */
    long maxIdleMillis = 30 * 60 * 1000;

    public ConnectionPool(ConnectionManager mgr, String url, String user,
                          String password, int size, int isolationLevel,
                          long leaseKey, boolean enableStrictMode) throws Exception {
        int flag = ConnectionManager.counter;
        owner = mgr;
        instance = this;
        indexer = new SlotPool(size);
        slots = new Session2[size];
        this.leaseKey = leaseKey;
        this.url = url;
        this.user = user;
        this.password = password;
        strictMode = enableStrictMode;
        this.isolationLevel = isolationLevel;
        // The user name goes under two property keys and the password under a third, all for
        // driver.connect.
        properties.setProperty(strings[0], user);
        properties.setProperty(strings[1], user);
        properties.setProperty(strings[4], password);
        // Both flags depend only on the URL prefix and stay fixed for the pool's lifetime.
        useDriverManager = url.startsWith(strings[2]);
        enableTimeouts = url.startsWith(strings[3]);

        // Connections are opened at construction, so a bad URL or bad credentials make the
        // constructor throw.
        for (int i = 0; i < size; i++) {
            slots[i] = newSlot(i);
            if (flag != 0) break;
        }
        if (TNode.enabled) {
            flag++;
            ConnectionManager.counter = flag;
        }
    }

    /**
     * Opens a fresh session for the slot, retrying until its connection answers the test statement
     * and, with timeouts enabled, also runs the second setup statement; failed opens are logged
     * and retried after a pause.
     */
    private Session2 openSlot(int slot) throws Exception {
        int flag = ConnectionManager.counter;
        TracingConnection conn = null;
        Session2 s2 = null;
        AbstractLogger log = AbstractLogger.getInstance();
        boolean success = false;
        while (!success) {
            // close old connection
            if (conn != null) {
                // A connection from a failed round is discarded, so errors while closing it are
                // ignored.
                try {
                    conn.close();
                }
                catch (Throwable e) {
                }
            }
            boolean connOpened = false;
            while (!connOpened) {
                try {
                    s2 = newSlot(slot);
                    connOpened = true;
                }
                catch (Throwable e) {
                    log.logErrorMessageAt(0, strings[21], e);
                    // Waits 5000 ms between attempts so an unreachable database is not hammered
                    // with connection requests.
                    Thread.sleep(5000);
                    if (flag != 0) break;
                }
            }
            conn = (TracingConnection)s2.getConnection();
            Connection raw = conn.getRawConnection();
            try {
                // The test runs on the raw connection, bypassing the tracing wrapper.
                PreparedStatement stmt = raw.prepareStatement(strings[15]);
                if (enableTimeouts) stmt.setQueryTimeout(30);
                stmt.execute();
                stmt.close();
                success = true;
            }
            catch (Throwable e) {
                log.logErrorMessageAt(0, strings[5], e);
            }

            // Even after a passing test, a failure of this statement forces another round.
            if (enableTimeouts) {
                try {
                    raw.prepareStatement(strings[20]).execute();
                }
                catch (Throwable e) {
                    success = false;
                    log.logErrorMessageAt(0, strings[19], e);
                }
            }
            if (flag != 0) break;
        }
        return s2;
    }

    /**
     * Opens a raw JDBC connection, applies the isolation level and disables autocommit, so work
     * must be committed explicitly.
     */
    Connection openConnection() throws SQLException {
        Connection conn;
        if (useDriverManager) {
            conn = DriverManager.getConnection(url, user, password);
            if (ConnectionManager.counter != 0) conn = owner.driver.connect(url, properties);
        }
        else {
            conn = owner.driver.connect(url, properties);
        }
        // -1 keeps the driver's default isolation level.
        if (isolationLevel != -1) {
            conn.setTransactionIsolation(isolationLevel);
        }
        conn.setAutoCommit(false);

        // A failure here is rethrown unchecked, so callers get a RuntimeException rather than an
        // SQLException.
        if (enableTimeouts) {
            try {
                conn.prepareStatement(strings[20]).execute();
            }
            catch (Throwable e) {
                Log.logMessageAndError(0, strings[19], e);
                throw new RuntimeException(e);
            }
        }
        return conn;
    }

    /**
     * Builds a Session2 for the given index from a new raw connection wrapped for tracing and a
     * new UnitOfWork, both using strictMode.
     */
    private Session2 newSlot(int slot) throws Exception {
        Connection conn = openConnection();
        TracingConnection tconn = new TracingConnection(owner, conn, strictMode);
        UnitOfWork work = new UnitOfWork(strictMode);
        Session2 s = new Session2(this, tconn, work, slot);
        return s;
    }

    /**
     * Throws SQLException once close2 has run or when no slot index can be acquired; in the latter
     * case the per-slot statistics are logged first to show who holds the connections.
     */
    public Session2 borrow() throws Exception {
        int flag = ConnectionManager.counter;
        if (closed) throw new SQLException(strings[9]);
        AbstractLogger logger = AbstractLogger.getInstance();
        // Debug logging reports slots in use against capacity and the calling thread; with
        // traceStacks set, the stack is printed too.
        if (logger.isEnabled(4)) {
            logger.logMessageAt(4, strings[6] +
                    indexer.countInUse() +
                    "" +
                    slots.length +
                    strings[7] +
                    Thread.currentThread().getName() + strings[12]);
            if (traceStacks) {
                Thread.currentThread().dumpStack();
            }
        }
        int slot = indexer.acquireTimed(leaseKey);
        // -1 means acquireTimed gave no index, so every slot stayed leased.
        if (slot == -1) {
            Log.logLevel(0, strings[8] + describeStats());
            throw new SQLException(strings[16]);
        }
        Session2 s2 = slots[slot];
        if (logger.isEnabled(4)) {
            Connection conn = ((TracingConnection)s2.getConnection()).getRawConnection();
            logger.logMessageAt(4, strings[13] + slot + strings[11] +
                    indexer.countInUse() + "" +
                    slots.length + strings[7] + conn);
        }
        // Repeats until the slot's connection passes the checks; each failure replaces the session
        // through openSlot and stores it in slots, so later borrowers of that index get the new
        // one.
        boolean fail = true;
        TracingConnection conn = null;
        while (fail) {
            conn = (TracingConnection)s2.getConnection();
            fail = false;
            // a connection idle for too long is closed and replaced instead of tested
            check: {
                // With last use at t and maxIdleMillis of 1,800,000, a borrow at t + 1,800,001 ms
                // closes the connection and replaces it without testing.
                long idle = conn.getLastUsed() + maxIdleMillis;
                if (idle < System.currentTimeMillis()) {
                    logger.logMessageAt(4, strings[14]);
                    try {
                        conn.close();
                        fail = true;
                        break check;
                    }
                    catch(Throwable e) {
                        if (flag == 0) {
                            fail = true;
                            break check;
                        }
                    }
                }
                try {
                    if (!conn.isClosed()) {
                        Statement stmt = conn.getRawConnection().createStatement();
                        if (enableTimeouts) stmt.setQueryTimeout(30);
                        // Any exception from the test query marks the connection failed and closes
                        // it before replacement.
                        stmt.executeQuery(strings[15]);
                        stmt.close();
                    }
                    else {
                        fail = true;
                    }
                }
                catch (Throwable e) {
                    fail = true;
                    logger.logErrorMessageAt(4, strings[5], e);
                    try {
                        conn.close();
                    }
                    catch (Throwable ee) {
                    }
                }
            }
            if (fail) {
                logger.logMessageAt(4, strings[10]);
                s2 = openSlot(slot);
                slots[slot] = s2;
            }
            if (flag != 0) break;
        }
        // Statement tracing is switched off for each new borrower before its transaction starts.
        conn.setTraceStatements(false);
        conn.startTransaction();
        return s2;
    }

    /**
     * Expects a session obtained from borrow: its depth is the slot index handed back to the
     * SlotPool, after statements are cleared and the transaction stopped.
     */
    public void release(Session2 s2) {
        AbstractLogger logger = AbstractLogger.getInstance();
        TracingConnection tcon = (TracingConnection)s2.getConnection();
        tcon.clearStatements();
        tcon.stopTransaction();
        int slot = s2.getDepth();
        indexer.release(slot);

        if (logger.isEnabled(4)) {
            logger.logMessageAt(4, strings[13] + slot + strings[17] +
                    indexer.countInUse() + "" +
                    slots.length + strings[7] + tcon.getRawConnection());
        }
    }

    public void close2() throws Exception {
        int flag = ConnectionManager.counter;
        // Set before closing connections so later borrow calls fail at once.
        closed = true;
        for (int i = 0; i < slots.length; i++) {
            slots[i].getConnection().close();
            if (flag != 0) break;
        }
    }

    public static ConnectionPool getInstance() {
        return instance;
    }

    /**
     * Gathers the ConnectionStats kept by the slots' TracingConnections into an array indexed by
     * slot.
     */
    public ConnectionStats[] getStats() {
        int flag = ConnectionManager.counter;
        ConnectionStats[] stats = new ConnectionStats[slots.length];
        for (int i = 0, len = stats.length; i < len; i++) {
            stats[i] = ((TracingConnection)slots[i].getConnection()).getTransactionLog();
            if (flag != 0) break;
        }
        return stats;
    }

    /**
     * Concatenates the stats entries, each prefixed by its slot index; borrow logs this when no
     * slot can be acquired.
     */
    public String describeStats() {
        int flag = ConnectionManager.counter;
        StringBuffer buf = new StringBuffer();
        ConnectionStats[] stats = getStats();
        for (int i = 0, len = stats.length; i < len; i++) {
            buf.append(i + strings[18] );
            buf.append(stats[i].toString());
            if (flag != 0) break;
        }
        return buf.toString();
    }

    private static String strings[] = {
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars("")),
            fromChars(toChars(""))
     };


    private static char[] toChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length < 2) chars[0] ^= 0x21;
        return chars;
    }
    /**
     * Each char is XORed with one of five keys chosen by its index mod 5, and the result is
     * interned.
     */
    private static String fromChars(char[] chars) {
        char[] cs = chars;
        for (int i = 0, len = chars.length; i < len; i++) {
            switch (i%5) {
                case 0: cs[i] ^= 0x09; break;
                case 1: cs[i] ^= 0x7d; break;
                case 2: cs[i] ^= 0x24; break;
                case 3: cs[i] ^= 0x2c; break;
                default: cs[i] ^= 0x21; break;
            }
        }
        String decrypted = new String(cs);
        return decrypted.intern();
    }
}
