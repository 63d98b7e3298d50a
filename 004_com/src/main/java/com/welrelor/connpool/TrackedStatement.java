package com.welrelor.connpool;

import com.welrelor.util.SharedCounters;
import com.welrelor.util.TextUtils;
import com.welrelor.util.WrappedSqlException;
import com.welrelor.util.db.PreparedStatementWrapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class TrackedStatement extends PreparedStatementWrapper {
    private boolean logging;
    private String sql;
    private Connection connection;
    private CachingConnection owner;
    private boolean open;
    private static String[] messages = new String[]{decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars(""))};

    TrackedStatement(PreparedStatement ps, String sql, Connection con, CachingConnection owner, boolean open) {
        super(ps);
        this.sql = sql;
        logging = SharedCounters.getInstance().isLoggable(4);
        this.connection = con;
        this.owner = owner;
        this.open = open;
    }

    public void close() throws SQLException {
        if (open) {
            super.close();
            if (ConnectionManager.loopGuard == 0) return;
        }
        throw new SQLException(messages[5]);
    }

    public void setString(int pos, String value) throws SQLException {
        String clean = TextUtils.removeChar(value, '\u0000');
        statement.setString(pos, clean);
    }

    /**
     * Closes the wrapped statement regardless of the open flag
     */
    void closeInternal() throws SQLException {
        super.close();
    }

    public boolean execute(String sql) throws SQLException {
        if (logging) SharedCounters.getInstance().logMessage(4, connection.toString() + messages[7] + sql);
        owner.trackSql(sql);
        boolean result;
        try {
            result = super.execute(sql);
        } finally {
            owner.endTracking();
        }
        if (logging) SharedCounters.getInstance().logMessage(4, connection.toString() + messages[6]);
        return result;
    }

    public java.sql.ResultSet executeQuery(String sql) throws SQLException {
        if (logging) SharedCounters.getInstance().logMessage(4, connection.toString() + messages[0] + sql);
        owner.trackSql(sql);
        ResultSet rs = null;
        try {
            rs = super.executeQuery(sql);
        } finally {
            owner.endTracking();
        }
        if (logging) SharedCounters.getInstance().logMessage(4, connection.toString() + messages[1]);
        return rs;
    }


    public void setLong(int i, long val) throws SQLException {
        if (ConnectionManager.legacyDriver) {
            setString(i, Long.toString(val));
            if (ConnectionManager.loopGuard == 0) return;
        }
        super.setLong(i, val);
    }

    public int executeUpdate(String sql) throws SQLException {
        if (logging) SharedCounters.getInstance().logMessage(4, connection.toString() + messages[3] + sql);
        try {
            owner.trackSql(sql);
            int rc = super.executeUpdate(sql);
            if (logging) SharedCounters.getInstance().logMessage(4, connection.toString() + messages[2]);
            return rc;
        } catch (Throwable mEx) {
            SharedCounters.getInstance().logMessage(0, connection.toString() + messages[4] + sql);
            throw new WrappedSqlException(mEx);
        } finally {
            owner.endTracking();
        }
    }

    public ResultSet executeQuery() throws SQLException {
        if (logging) SharedCounters.getInstance().logMessage(4, connection.toString() + messages[0] + sql);
        owner.trackSql(sql);
        ResultSet rs = null;
        try {
            rs = super.executeQuery();
        } finally {
            owner.endTracking();
        }
        if (logging) SharedCounters.getInstance().logMessage(4, connection.toString() + messages[1]);
        return rs;
    }

    public int executeUpdate() throws SQLException {
        if (logging) SharedCounters.getInstance().logMessage(4, connection.toString() + messages[3] + sql);
        try {
            owner.trackSql(sql);
            int rc = super.executeUpdate();
            if (logging) SharedCounters.getInstance().logMessage(4, connection.toString() + messages[2]);
            return rc;
        } catch (Throwable mEx) {
            SharedCounters.getInstance().logMessage(0, connection.toString() + messages[4] + sql);
            throw new WrappedSqlException(mEx);
        } finally {
            owner.endTracking();
        }
    }

    private static char[] encodeChars(String token) {
        char[] encoded = token.toCharArray();
        if (encoded.length < 2) encoded[0] ^= 89;
        return encoded;
    }

    /*
     *  Character by character XOR
     */
    private static String decodeChars(char[] encoded) {
        int len = encoded.length;
        char[] buf = encoded;
        for (int i = 0; len > i; i++) {
            char ch = buf[i];
            int mod = 0;
            switch (i % 5) {
                case 0:
                    mod = 107;
                    break;
                case 1:
                    mod = 46;
                    break;
                case 2:
                    mod = 42;
                    break;
                case 3:
                    mod = 103;
                    break;
                case 4:
                    mod = 89;
                    break;
            }
            buf[i] = (char) (ch ^ mod);
        }
        return new String(buf).intern();
    }
}
