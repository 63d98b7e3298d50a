package com.welrelor.connpool;

import com.welrelor.db.Persistable;
import com.welrelor.db.RecordSession;
import com.welrelor.util.db.PreparedStatementWrapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A statement of the current record session: its updates are handed to the session, which runs
 * them with its other changes when it is written (at once without a session); its queries run
 * at once. Only a statement that
 * the connection does not keep for reuse may be closed.
 */
class ContextStatement extends PreparedStatementWrapper implements Persistable {
    private String sql;
    private RecordSession session;
    private CachingConnection owner;
    private boolean closeAllowed;

    ContextStatement(PreparedStatement ps, String sql, Connection connection, RecordSession session,
            CachingConnection owner, boolean closeAllowed) {
        super(ps);
        this.sql = sql;
        this.session = session;
        this.owner = owner;
        this.closeAllowed = closeAllowed;
    }

    public void close() throws SQLException {
        if (closeAllowed) super.close();
    }

    public ResultSet executeQuery() throws SQLException {
        owner.trackSql(sql);
        try {
            return super.executeQuery();
        } finally {
            owner.endTracking();
        }
    }

    public boolean execute() throws SQLException {
        if (session == null) return super.execute();
        session.addStep(this);
        return true;
    }

    public int executeUpdate() throws SQLException {
        if (session == null) return super.executeUpdate();
        session.addStep(this);
        return 1;
    }

    public void save() throws Exception {
    }

    /**
     * Runs the update that waited in the session.
     */
    public void persist(Connection con) throws Exception {
        owner.trackSql(sql);
        try {
            super.executeUpdate();
        } finally {
            owner.endTracking();
        }
    }
}
