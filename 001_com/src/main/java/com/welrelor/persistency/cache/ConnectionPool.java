/*
 * Keeps a fixed array of database connections, each wrapped with its own unit of work in a
 * ConnectionSlot, and hands them out by slot index. The constructor opens every connection up
 * front. reserve takes a free index from the SlotPool, checks that connection with a trivial query
 * and replaces it if it is broken. release clears the connection's tracked statements and frees
 * the index. The array and the SlotPool share indices, so the slot for index i is connections[i].
 * After shutdown, reserve refuses every request.
 */
package com.welrelor.persistency.cache;

import app.common.SlotPool;

import com.welrelor.util.LeveledLogger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

class ConnectionPool {
    TransactionManager driver;
    private SlotPool slots;
    /**
     * Indexed in step with slots; reserve replaces an entry in place when it has to reconnect.
     */
    private ConnectionSlot[] connections;
    private boolean trackStatements;
    private long reserveTimeout;
    private boolean useDriverManager;
    private String url;
    private int isolation;
    private String user;
    private String password;
    private Properties connectionProperties = new Properties();
    /**
     * Set only by shutdown and read only by reserve; nothing clears it.
     */
    private boolean shuttingDown;
    boolean debug = false;

    /**
     * Closes the raw connection of every slot, including slots currently reserved by other
     * threads; the first exception from a close propagates out of the loop.
     */
    public void shutdown() throws Exception {
        shuttingDown = true;
        for (int i = 0; i < connections.length; i++) {
            ConnectionSlot slot = connections[i];
            Connection conn = slot.getConnection();
            conn.close();
        }
    }

    public void release(ConnectionSlot slot) {
        LeveledLogger logger = LeveledLogger.getInstance();
        ((ConnectionWrapper) (slot.getConnection())).clearStatements();
        int index = slot.getIndex();
        slots.release(index);
        if (logger.isLevelEnabled(4))
            logger.log(4,
                    "Connection " + index + " released (" + slots.countInUse() + "/" + connections.length + " currently in use) - " + Thread.currentThread().getName() + "...");
    }

    /**
     * Waits up to reserveTimeout for a free index, then loops until the connection passes a
     * validity query, reconnecting the slot as often as needed; since reconnect retries on its
     * own, this can block while the database is down.
     */
    public ConnectionSlot reserve() throws Exception {
        if (shuttingDown) throw new SQLException("The server is shutting down. Access to the database is blocked");
        LeveledLogger logger = LeveledLogger.getInstance();
        if (logger.isLevelEnabled(4)) {
            logger.log(4,
                    "Reserving a DB connection (" + slots.countInUse() + "/" + connections.length + " currently in use) - " + Thread.currentThread().getName() + "...");
            if (debug) {
                Thread.currentThread();
                Thread.dumpStack();
            }
        }
        // An index of -1 is treated as a timeout.
        int index = slots.acquire(reserveTimeout);
        if (index == -1)
            throw new SQLException("Timeout trying to reserve a DB connection. Please increase the number of connections available");
        ConnectionSlot slot = connections[index];
        if (logger.isLevelEnabled(4))
            logger.log(4,
                    "Connection " + index + " reserved (" + slots.countInUse() + "/" + connections.length + " currently in use) - " + Thread.currentThread().getName() + "...");
        boolean ok = false;
        ConnectionWrapper con = null;
        while (!ok) {
            con = (ConnectionWrapper) slot.getConnection();
            try {
                // The test runs on the raw delegate, so it is not registered with the unit of work
                // or wrapped like application statements.
                PreparedStatement test = con.getConnection().prepareStatement("select 1");
                try {
                    test.execute();
                } finally {
                    test.close();
                }
                ok = true;
            } catch (Throwable t) {
                logger.log(0, "Error during validity check of database connection. The connection may be broken. Closing and creating a new connection.", t);
                // A failing close of a broken connection is ignored so replacement still goes
                // ahead.
                try {
                    con.close();
                } catch (Throwable t2) {
                }
                slot = reconnect(index);
                // Storing the new slot in the shared array makes later reservations of this index
                // get the working connection.
                connections[index] = slot;
            }
        }
        // With logging off, the wrapper hands out ScheduledStatement wrappers instead of
        // LoggingStatement ones.
        con.setLogStatements(false);
        return slot;
    }

    /**
     * Opens one raw connection and wraps it with tracking as configured. It applies the isolation
     * level unless that is -1 and turns off auto-commit so work is committed explicitly. The
     * wrapper is paired with a fresh UnitOfWork under the given id.
     */
    private ConnectionSlot createConnection(int id) throws Exception {
        Connection con;
        if (useDriverManager)
            con = DriverManager.getConnection(url, user, password);
        else
            con = driver.driver.connect(url, connectionProperties);
        ConnectionWrapper czapper = new ConnectionWrapper(driver, con, trackStatements);
        if (isolation != -1) {
         	czapper.setTransactionIsolation(isolation);
        }
        czapper.setAutoCommit(false);
        UnitOfWork uow = new UnitOfWork(trackStatements);

        ConnectionSlot slot = new ConnectionSlot(this, czapper, uow, id);
        czapper.setCache(uow);
        return slot;
    }

    /**
     * Keeps creating a connection for the index, sleeping 5 seconds after each failed open, until
     * one also passes the select 1 check. A connection that opens but fails the check is closed at
     * the top of the next pass. Only an interrupted sleep ends the loop early.
     */
    private ConnectionSlot reconnect(int index) throws Exception {
        boolean ok = false;
        ConnectionSlot slot = null;
        ConnectionWrapper con = null;
        LeveledLogger logger = LeveledLogger.getInstance();
        while (!ok) {
            if (con != null) try {
                con.close();
            } catch (Throwable t) {
            }
            boolean open = false;
            while (!open) {
                try {
                    slot = createConnection(index);
                    open = true;
                } catch (Throwable t) {
                    logger.log(0, "Error during creation of database connection. Waiting 5 seconds.", t);
                    Thread.sleep(5000);
                }
            }
            con = (ConnectionWrapper) slot.getConnection();
            try {
                PreparedStatement test = con.getConnection().prepareStatement("select 1");
                try {
                    test.execute();
                } finally {
                    test.close();
                }
                ok = true;
            } catch (Throwable t) {
                logger.log(0, "Error during validity check of database connection. The connection may be broken. Closing and creating a new connection.", t);
            }
        }
        return slot;
    }

    /**
     * Creates a new connection pool
     *
     * @param driverMan     The transaction manager whose driver is used for obtaining connections
     * @param url           The JDBC URL of the database
     * @param user          The database user
     * @param password      The password used
     * @param conns         The number of connections available in the pool
     * @param isolationType The transaction isolation level, or -1 to keep the driver's default
     */
    public ConnectionPool(TransactionManager driverMan, String url, String user, String password,
                          int conns, int isolationType, long timeout, boolean cache) throws Exception {
        this.driver = driverMan;
        slots = new SlotPool(conns);
        connections = new ConnectionSlot[conns];
        reserveTimeout = timeout;
        this.url = url;
        this.user = user;
        this.password = password;
        trackStatements = cache;
        isolation = isolationType;

        // The user is stored under both user and username so a driver reading either key finds it;
        // these properties are used only on the direct driver path.
        connectionProperties.setProperty("user", user);
        connectionProperties.setProperty("username", user);
        connectionProperties.setProperty("password", password);

        // Only URLs with this one prefix go through DriverManager; all others connect through the
        // transaction manager's driver.
        useDriverManager = url.startsWith("jdbc:mckoi:");
        // Every connection is opened eagerly; if any open fails, the constructor throws.
        for (int i = 0; i < conns; i++) {
            ConnectionSlot con = createConnection(i);
            connections[i] = con;
        }
    }
}
