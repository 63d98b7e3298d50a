/*
 * Wraps a pooled JDBC connection so that every prepared statement is first passed to the current
 * unit of work and then wrapped for logging or scheduling. With update tracking on, non-query
 * statements are also wrapped as DeferredStatement. They can be collected with addStatement, and
 * closeStatements later executes them; ConnectionPool clears the list on release.
 */
package com.welrelor.persistency.cache;

import com.welrelor.persistency.RecordStore;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.db.DelegatingConnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

class ConnectionWrapper extends DelegatingConnection implements Connection {
    private TransactionManager pool;
    private RecordStore cache;
    private boolean trackUpdates;
    private boolean debugEnabled;
    private boolean logStatements;
    ResultSet resultSet;
    /**
     * Created only when trackUpdates is true and null otherwise, so addStatement,
     * statementIterator and closeStatements need tracking enabled, while clearStatements tolerates
     * null.
     */
    private ArrayList openStatements;

    Connection getConnection() {
        return super.delegate;
    }

    void clearStatements() {
        if (openStatements != null) openStatements.clear();
    }

    Iterator statementIterator() {
        return openStatements.iterator();
    }

    void addStatement(DeferredStatement stm) {
        openStatements.add(stm);
    }

    public void close() throws SQLException {
        if (debugEnabled) LeveledLogger.getInstance().log(4, super.delegate.toString() + " - Close");
        super.close();
    }

    public void rollback() throws SQLException {
        if (debugEnabled) LeveledLogger.getInstance().log(4, super.delegate.toString() + " - Rollback");
        super.rollback();
    }

    public void commit() throws SQLException {
        if (debugEnabled) LeveledLogger.getInstance().log(4, super.delegate.toString() + " - Commit");
        super.commit();
    }

    /**
     * Runs executeUpdateNow on each tracked statement in insertion order; the list is not emptied
     * here but through clearStatements.
     */
    public void closeStatements() throws SQLException {
        Iterator e = statementIterator();
        while (e.hasNext()) {
            DeferredStatement stm = (DeferredStatement) e.next();
            stm.executeUpdateNow();
        }
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        PreparedStatement stm = super.prepareStatement(sql, resultSetType, resultSetConcurrency);
        RecordStore uow = pool.getUnitOfWork();
        uow.execute(stm);
        // The check is a case-insensitive prefix test with no trimming, so " select x" with a
        // leading space, or a query starting with WITH, is treated as an update and deferred.
        if (trackUpdates && !sql.toUpperCase().startsWith("SELECT"))
            stm = new DeferredStatement(stm, sql, this);
        if (logStatements)
            return new LoggingStatement(stm, sql, super.delegate, this);
        else
            return new ScheduledStatement(stm, sql, super.delegate, uow, this);
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        PreparedStatement stm = super.prepareStatement(sql);
        RecordStore uow = pool.getUnitOfWork();
        uow.execute(stm);
        if (trackUpdates && !sql.toUpperCase().startsWith("SELECT"))
            stm = new DeferredStatement(stm, sql, this);
        if (logStatements)
            return new LoggingStatement(stm, sql, super.delegate, this);
        else
            return new ScheduledStatement(stm, sql, super.delegate, uow, this);
    }

    void setLogStatements(boolean logSetting) {
        logStatements = logSetting;
    }

    void setCache(RecordStore cache) {
        this.cache = cache;
    }

    ConnectionWrapper(TransactionManager pool, Connection conn, boolean trackUpdates) {
        super(conn);
        // Read once here, so later changes to the logger level do not affect this wrapper's close,
        // commit and rollback logging.
        debugEnabled = LeveledLogger.getInstance().isLevelEnabled(4);
        this.pool = pool;
        this.trackUpdates = trackUpdates;
        if (trackUpdates) openStatements = new ArrayList();
    }
}
