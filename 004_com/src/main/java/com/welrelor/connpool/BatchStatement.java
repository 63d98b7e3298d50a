package com.welrelor.connpool;

import com.welrelor.util.db.PreparedStatementWrapper;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * An update that waits in its connection's batch: it runs when the connection flushes its
 * batches (before commit).
 */
class BatchStatement extends PreparedStatementWrapper {
    private String sql;
    private CachingConnection owner;

    BatchStatement(PreparedStatement ps, String sql, CachingConnection owner) {
        super(ps);
        this.sql = sql;
        this.owner = owner;
    }

    /**
     * Runs the waiting update.
     */
    void flushBatch() throws SQLException {
        owner.trackSql(sql);
        try {
            super.executeUpdate();
        } finally {
            owner.endTracking();
        }
    }

    public boolean execute() throws SQLException {
        owner.addBatch(this);
        return true;
    }

    public int executeUpdate() throws SQLException {
        owner.addBatch(this);
        return 1;
    }
}
