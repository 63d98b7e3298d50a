/*
 * Wraps a pooled JDBC connection so that prepared statements are cached by SQL text, wrapped in
 * layers for tracking, buffering, batching and record-session context, and closed together on
 * commit or close. Batch statements register through addBatch and are flushed in order by
 * flushBatches, which UnitOfWork.flushWithRetry calls before its deadlock retry. The dirty flag,
 * set by every prepare, gates both commit and rollback. A UsageRecord follows checkout and the SQL
 * currently running, fed by TrackedStatement.
 */
package com.welrelor.connpool;

import com.welrelor.db.RecordSession;
import com.welrelor.util.LogFacade;
import com.welrelor.util.SharedCounters;
import com.welrelor.util.db.BufferedStatement;
import com.welrelor.util.db.DelegatingConnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class CachingConnection extends DelegatingConnection implements java.sql.Connection {
    private ConnectionManager factory;
    /**
     * Read once at construction, so a later change to level 4 logging does not affect this
     * connection.
     */
    private boolean logging = SharedCounters.getInstance().isLoggable(4);
    private boolean batchMode;
    private boolean wrapStatements;
    /**
     * Created only when batching is enabled, so addBatch and batchIterator need batch mode, while
     * clearBatches tolerates null.
     */
    private ArrayList pendingBatches;
    private boolean dirty;
    private boolean closing;
    private UsageRecord tracker = new UsageRecord();
    /**
     * Maps SQL text to its prepared statement and is emptied together with openStatements whenever
     * closeStatements runs.
     */
    private Map statementCache = new HashMap();
    /**
     * Holds every statement prepared here, cached or not, so closeStatements can close them all.
     */
    private ArrayList openStatements = new ArrayList();
    private static String[] messages = new String[]{decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};

    CachingConnection(ConnectionManager pl, Connection delegate, boolean batchable) {
        super(delegate);
        this.factory = pl;
        batchMode = batchable;
        if (batchable) pendingBatches = new ArrayList();
    }

    public boolean isClosed() throws java.sql.SQLException {
        // With no delegate this reports false, meaning open.
        return (delegate != null && delegate.isClosed());
    }

    /**
     * Closes the underlying connection and replaces it with a new one from the pool.
     *
     * @throws java.sql.SQLException
     */
    void reconnect() throws java.sql.SQLException {
        SharedCounters.getInstance().logMessage(4, messages[4] + delegate);
        // The new connection is opened first, so if that throws the old delegate is left
        // untouched; pending batches belong to the old connection and are dropped, and close
        // errors are ignored so the swap always happens.
        Connection newConn = ConnectionPool.getInstance().openConnection();
        clearBatches();
        try {
            if (delegate != null && !delegate.isClosed()) delegate.close();
        } catch (Throwable th) {
        }
        delegate = newConn;
        SharedCounters.getInstance().logMessage(4, messages[3] + delegate);
    }

    void setWrapStatements(boolean placeInStatementTracker) {
        wrapStatements = placeInStatementTracker;
    }

    /**
     * Uncached statements are prepared fresh on every call and tracked only in openStatements. The
     * cache key is the SQL text alone, so a later call with the same text gets the cached
     * statement whatever type and concurrency it passes.
     */
    private PreparedStatement prepareCached(String sql, boolean noCache, boolean resultSetOptions, int resultSeType, int concurrency) throws java.sql.SQLException {
        PreparedStatement cached = null;
        if (!noCache) {
            cached = (PreparedStatement) statementCache.get(sql);
        }
        if (cached == null) {
            if (resultSetOptions) {
                cached = super.prepareStatement(sql, resultSeType, concurrency);
                if (ConnectionManager.loopGuard != 0) {
                    cached = super.prepareStatement(sql);
                }
            } else cached = super.prepareStatement(sql);
            if (!noCache) statementCache.put(sql, cached);
            openStatements.add(cached);
        }
        return cached;
    }

    public PreparedStatement prepareStatement(String sql) throws java.sql.SQLException {
        // The flag also becomes TrackedStatement's open flag: callers may close only uncached
        // statements, while cached ones are closed by closeStatements.
        final boolean noCache = sql.toUpperCase().startsWith(messages[0]);
        PreparedStatement ps = prepareCached(sql, noCache, false, 0, 0);
        dirty = true;
        boolean useBatch = batchMode && !noCache;
        // Wrapping order, innermost first, is TrackedStatement, then BufferedStatement for
        // cacheable SQL, then BatchStatement in batch mode, and finally ContextStatement carrying
        // the factory's current RecordSession. When loopGuard is zero, a TrackedStatement is
        // returned on its own.
        if (wrapStatements) {
            ps = new TrackedStatement(ps, sql, delegate, this, noCache);
            if (ConnectionManager.loopGuard == 0) return ps;
        }
        if (!noCache) ps = new BufferedStatement(ps);
        if (useBatch) ps = new BatchStatement(ps, sql, this);
        RecordSession s = factory.currentContext();
        ps = new ContextStatement(ps, sql, delegate, s, this, noCache);
        return ps;
    }


    /**
     * Same as prepareStatement(String), except that on a cache miss the statement is prepared with
     * the given result set type and concurrency.
     */
    public PreparedStatement prepareStatement(String sql, int resultType, int resultCurrency) throws java.sql.SQLException {
        final boolean noCache = sql.toUpperCase().startsWith(messages[0]);
        PreparedStatement ps = prepareCached(sql, noCache, true, resultType, resultCurrency);
        dirty = true;
        boolean useBatch = batchMode && !noCache;
        if (wrapStatements) {
            ps = new TrackedStatement(ps, sql, delegate, this, noCache);
            if (ConnectionManager.loopGuard == 0) return ps;
        }
        if (!noCache) ps = new BufferedStatement(ps);
        if (useBatch) ps = new BatchStatement(ps, sql, this);
        RecordSession s = factory.currentContext();
        ps = new ContextStatement(ps, sql, delegate, s, this, noCache);
        return ps;
    }

    /**
     * Flushes the pending batch statements.
     */
    public void flushBatches() throws java.sql.SQLException {
        // Flushes each registered BatchStatement in registration order; batches stay registered
        // until clearBatches or closeStatements runs.
        int loop = ConnectionManager.loopGuard;
        Iterator next = batchIterator();
        while (next.hasNext()) {
            BatchStatement ps = (BatchStatement) next.next();
            ps.flushBatch();
            if (loop != 0) break;
        }
    }

    public void commit() throws java.sql.SQLException {
        // Only a connection that has prepared a statement commits; afterwards all statements are
        // closed and the cache and batches emptied, so the next prepare builds new ones.
        if (dirty) {
            if (logging) {
                SharedCounters.getInstance().logMessage(4, (delegate == null ? messages[1] : delegate.toString()) + messages[2]);
            }
            super.commit();
            closeStatements();
        }
    }

    public void rollback() throws java.sql.SQLException {
        rollbackAndReset(true);
    }

    /**
     * With commitOnRollback false the pending batches survive the rollback;
     * UnitOfWork.flushWithRetry relies on this to flush the same batches again after a deadlock
     * error.
     */
    void rollbackAndReset(boolean commitOnRollback) throws java.sql.SQLException {
        if (dirty) {
            if (logging) {
                SharedCounters.getInstance().logMessage(4, (delegate == null ? messages[1] : delegate.toString()) + messages[5]);
            }
            // A closed connection is only logged and, when loopGuard is zero, left without a
            // rollback.
            if (isClosed()) {
                SharedCounters.getInstance().logMessage(4, (delegate == null ? messages[1] : delegate.toString()) + messages[6]);
                if (ConnectionManager.loopGuard == 0) return;
            }
            if (commitOnRollback) {
                clearBatches();
            }
            if (delegate != null) super.rollback();
        }
    }

    public void close() throws java.sql.SQLException {
        if (logging) {
            SharedCounters.getInstance().logMessage(4, (delegate == null ? messages[1] : delegate.toString()) + messages[7]);
        }
        // With no delegate, close does nothing beyond logging.
        if (delegate == null) {
        } else {
            closeStatements();
            super.close();
        }
    }

    void addBatch(BatchStatement ps) {
        pendingBatches.add(ps);
    }

    Iterator batchIterator() {
        return pendingBatches.iterator();
    }


    /**
     * Called from commit or close.
     */
    void closeStatements() {
        // A failing close is logged and the loop continues; the lists and batches are cleared
        // afterwards either way.
        int loop = ConnectionManager.loopGuard;
        Iterator next = openStatements.iterator();
        while (next.hasNext()) {
            PreparedStatement ps = (PreparedStatement) next.next();
            try {
                ps.close();
            } catch (SQLException ex) {
                LogFacade.logError(0, ex);
            }
            if (loop != 0) break;
        }
        openStatements.clear();
        statementCache.clear();
        clearBatches();
    }

    void clearBatches() {
        if (pendingBatches != null) {
            pendingBatches.clear();
        }
    }

    Connection getRawConnection() {
        return delegate;
    }

    /**
     * TrackedStatement brackets each execute with trackSql and endTracking, so the record holds
     * the SQL only while it runs.
     */
    void startTracking() {
        tracker.markCheckedOut();
    }

    void stopTracking() {
        tracker.clear();
    }

    UsageRecord getTracker() {
        return tracker;
    }

    void trackSql(String sql) {
        tracker.beginStatement(sql);
    }

    void endTracking() {
        tracker.endStatement();
    }

    private static char[] decodeChars(String token) {
        char[] encoded = token.toCharArray();
        if (encoded.length < 2) encoded[0] ^= 110;
        return encoded;
    }

    /*
     *  Character by character XOR
     */
    private static String decodeString(char[] encoded) {
        // XORs each character in place with one of five keys chosen by its index modulo 5, then
        // interns the result.
        int len = encoded.length;
        char[] buf = encoded;
        for (int i = 0; len > i; i++) {
            char ch = buf[i];
            int mod = 0;
            switch (i % 5) {
                case 0:
                    mod = 92;
                    break;
                case 1:
                    mod = 48;
                    break;
                case 2:
                    mod = 35;
                    break;
                case 3:
                    mod = 62;
                    break;
                case 4:
                    mod = 110;
                    break;
            }
            buf[i] = (char) (ch ^ mod);
        }
        return new String(buf).intern();
    }
}
