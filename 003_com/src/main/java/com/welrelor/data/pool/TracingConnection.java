package com.welrelor.data.pool;

import com.welrelor.data.RecordSource;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Log;
import com.welrelor.util.jdbc.BatchedPreparedStatement;
import com.welrelor.util.jdbc.ConnectionWrapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Wrapper to Connection that log the SQL commands, and do a couple other things
 * as well.
 */
class TracingConnection extends ConnectionWrapper implements Connection {

	private static String[] encodedStrings = {
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), 
            xorDecode(toXorChars("")), 
            xorDecode(toXorChars("")), 
            xorDecode(toXorChars("")), 
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), 
            xorDecode(toXorChars("")), 
            xorDecode(toXorChars("")) };
    private ConnectionManager pool;
    private boolean logEnabled = AbstractLogger.getInstance()
            .isLoggable(4);
    private boolean collectBatch;
    private boolean traceStatements;
    private ArrayList queued;
    private boolean dirty;
    private long lastUsed;
    private ConnectionStats transactionLog = new ConnectionStats();

    /**
     * We keep track of all statements opened on this connection so they can
     * be closed together.
     */
    private Map statementCache = new HashMap();
    private ArrayList openStatements = new ArrayList();

    /**
     * Constructor for TracingConnection.
     *
     * @param connection delegate and logging database connection
     * @param batch enable batching of parameterized statements
     */
    TracingConnection(ConnectionManager pool, Connection connection,
            boolean batch) {
        super(connection);
        lastUsed = System.currentTimeMillis();
        this.pool = pool;
        this.collectBatch = batch;

        if (batch) {
            queued = new ArrayList();
        }
    }

    /**
     * Return whether this connection is closed
     */
    public boolean isClosed() throws SQLException {
        return (delegate != null) && delegate.isClosed();
    }

    /**
     * Force this connection to reconnect.
     */
    void reconnect() throws SQLException {
        AbstractLogger.getInstance().logMessageAt(4,
                encodedStrings[0] + delegate);

        Connection realConnection = ConnectionPool.getInstance()
                .openConnection();

        clearQueued();

        // close the old connection, ignoring any failure
        try {
            if ((delegate != null) && !delegate.isClosed()) {
                delegate.close();
            }
        } catch (Throwable ignored) {
            ;
        }

        delegate = realConnection;
        AbstractLogger.getInstance().logMessageAt(4,
                encodedStrings[1] + delegate);
        lastUsed = System.currentTimeMillis();
    }

    /**
     * Return when this connection was created or last reconnected
     */
    public long getLastUsed() {
        return lastUsed;
    }

    /**
     * Set whether the individual statements and transactions should be logged.
     *
     * @param trace set when to trace statements
     */
    void setTraceStatements(boolean trace) {
        traceStatements = trace;
    }

    private PreparedStatement cachedPrepare(String sql, boolean shouldCache,
            boolean fancy, int forType, int concurrency) throws SQLException {
        PreparedStatement pstmt = null;

        /**
         * Get a real PreparedStatement object
         */
        if (!shouldCache) {
            pstmt = (PreparedStatement) statementCache.get(sql);
        }

        if (pstmt == null) {
            if (fancy) {
                pstmt = super.prepareStatement(sql, forType, concurrency);
                if (ConnectionManager.flag != 0) {
                    pstmt = super.prepareStatement(sql);
                }
            } else {
                pstmt = super.prepareStatement(sql);
            }

            if (!shouldCache) {
                statementCache.put(sql, pstmt);
            }

            openStatements.add(pstmt);
        }

        return pstmt;
    }

    /**
     * Overridden method calls prepareStatement
     *
     * @param sql SQL command
     */
    public PreparedStatement prepareStatement(String sql)
            throws SQLException {
        boolean shouldCache = sql.toUpperCase()
                .startsWith(encodedStrings[8]);

        PreparedStatement pstmt = cachedPrepare(sql, shouldCache, false, 0, 0);
        dirty = true;

        // is this one of the ways we can execute a batch?
        boolean queuedStatement = collectBatch && !shouldCache;

        if (traceStatements) {
            pstmt = new TracingStatement(pstmt, sql, delegate, this,
                    shouldCache);

            if (ConnectionManager.flag == 0) {
                return pstmt;
            }
        }

        if (!shouldCache) {
            pstmt = new BatchedPreparedStatement(pstmt);
        }

        if (queuedStatement) {
            pstmt = new QueuedStatement(pstmt, sql, this);
        }

        // give an extra layer so we can add queued statements to the
        // current record source
        RecordSource unit = pool.currentUnit();
        pstmt = new DeferredStatement(pstmt, sql, delegate, unit, this,
                shouldCache);

        return pstmt;
    }

    /**
     * Overridden method calls prepareStatement
     *
     * @param sql SQL command
     * @param type ResultSet type
     * @param concurrency ResultSet concurrency
     */
    public PreparedStatement prepareStatement(String sql, int type,
            int concurrency) throws SQLException {
        boolean shouldCache = sql.toUpperCase()
                .startsWith(encodedStrings[8]);

        PreparedStatement pstmt = cachedPrepare(sql, shouldCache, true, type,
                concurrency);
        dirty = true;

        // is this one of the ways we can execute a batch?
        boolean queuedStatement = collectBatch && !shouldCache;

        if (traceStatements) {
            pstmt = new TracingStatement(pstmt, sql, delegate, this,
                    shouldCache);

            if (ConnectionManager.flag == 0) {
                return pstmt;
            }
        }

        if (!shouldCache) {
            pstmt = new BatchedPreparedStatement(pstmt);
        }

        if (queuedStatement) {
            pstmt = new QueuedStatement(pstmt, sql, this);
        }

        // give an extra layer so we can add queued statements to the
        // current record source
        RecordSource unit = pool.currentUnit();
        pstmt = new DeferredStatement(pstmt, sql, delegate, unit, this,
                shouldCache);

        return pstmt;
    }

    /*===============================================================
     BATCH EXECUTION
     =============================================================*/

    /**
     * Execute the queued commands one by one.
     */
    public void executeQueued() throws SQLException {
        Iterator it = queuedIterator();
        int olol = ConnectionManager.flag;

        while (it.hasNext()) {
            QueuedStatement qst = (QueuedStatement) it.next();
            qst.executeQueued();
            
            if (olol != 0) {
            	break;
            }
        }
    }

    /**
     * Overridden commit method commits changes
     */
    public void commit() throws SQLException {
        if (dirty) {
            if (logEnabled) {
                AbstractLogger.getInstance().logMessageAt(4,
                        ((delegate == null) ? encodedStrings[6] : delegate
                                .toString()) + encodedStrings[11]);
            }

            logSql(encodedStrings[10]);
            super.commit();
            clearLog();

            if (logEnabled) {
                AbstractLogger.getInstance().logMessageAt(4,
                        ((delegate == null) ? encodedStrings[6] : delegate
                                .toString()) + encodedStrings[9]);
            }

            clearStatements();
        }
    }

    /**
     * Overridden rollback method rolls back changes
     */
    public void rollback() throws SQLException {
        doRollback(true);
    }

    void doRollback(boolean clear) throws SQLException {
        if (dirty) {
            if (logEnabled) {
                AbstractLogger.getInstance().logMessageAt(4,
                        ((delegate == null) ? encodedStrings[6] : delegate
                                .toString()) + encodedStrings[3]);
            }

            if (isClosed()) {
                AbstractLogger.getInstance().logMessageAt(4,
                        ((delegate == null) ? encodedStrings[6] : delegate
                                .toString()) + encodedStrings[2]);

                if (ConnectionManager.flag == 0) {
                    return;
                }
            }

            if (clear) {
                clearQueued();
            }

            if (delegate != null) {
                logSql(encodedStrings[4]);
                super.rollback();
                clearLog();

                if (logEnabled) {
                    AbstractLogger.getInstance().logMessageAt(4,
                            ((delegate == null) ? encodedStrings[6] : delegate
                                    .toString()) + encodedStrings[5]);
                }
            }
        }
    }

    /**
     * Overridden method closes connection
     */
    public void close() throws SQLException {
        if (logEnabled) {
            AbstractLogger.getInstance().logMessageAt(4,
                    ((delegate == null) ? encodedStrings[6] : delegate
                            .toString()) + encodedStrings[7]);
        }

        if (delegate != null) {
            clearStatements();
            super.close();
        }
    }

    /**
     * Enqueue a statement for batched execution
     *
     * @param pstmt statement to execute
     */
    void enqueue(QueuedStatement pstmt) {
        queued.add(pstmt);
    }

    /**
     * Gets an iterator to all the queued statements.
     */
    Iterator queuedIterator() {
        return queued.iterator();
    }

    /**
     * Clear any open prepared statements. This ensures we don't have any
     * JDBC resource leaks.
     */
    void clearStatements() {
        Iterator it = openStatements.iterator();
        int olol = ConnectionManager.flag;

        while (it.hasNext()) {
            PreparedStatement pstmt = (PreparedStatement) it.next();

            try {
                pstmt.close();
            } catch (SQLException ex) {
                Log.logErrorAtLevel(0, ex);
            }

            if (olol != 0) {
            	break;
            }
        }

        openStatements.clear();
        statementCache.clear();
        clearQueued();
    }

    /**
     * Clear any queued statements that were never executed.
     */
    void clearQueued() {
        if (queued != null) {
            queued.clear();
        }
    }

    /**
     * Method getRawConnection
     *
     * @return Connection
     */
    Connection getRawConnection() {
        return delegate;
    }

    void startTransaction() {
        transactionLog.markAcquired();
    }

    void stopTransaction() {
        transactionLog.reset();
    }

    ConnectionStats getTransactionLog() {
        return transactionLog;
    }

    void logSql(String sql) {
        transactionLog.beginSql(sql);
    }

    void clearLog() {
        transactionLog.endSql();
    }
    
    private static char[] toXorChars(String str) {
        char[] ret = str.toCharArray();
        
        if (ret.length < 2) {
        	ret[0] = (char) (ret[0] ^ 'v');
        }
        
        return ret;
    }
    
    private static String xorDecode(char[] ipt) {
    	int j = ipt.length;
    	int i = 0;
    	char[] opt = ipt;
    	
    	for (; i < j; i++) {
    		char k;
    		
    		switch (i % 5) {
    		case 0: k = '/'; break;
    		case 1: k = 'D'; break;
    		case 2: k = 0x01; break;
    		case 3: k = 0x1e; break;
    		default: k = 'v'; break;
    		}
    		
    		opt[i] = (char) (opt[i] ^ k);
    	}
    	
    	return new String(opt).intern();
    }
    
}
