/*
 * Decorates a prepared statement so each execution is logged at level 4 with the connection and
 * SQL text. Failed updates are logged at level 0 and rethrown wrapped. The normal close method is
 * refused; closeUnderlying closes the underlying statement instead.
 */
package com.welrelor.persistency.cache;

import com.welrelor.util.LeveledLogger;
import com.welrelor.util.TextUtil;
import com.welrelor.util.WrappedSqlException;
import com.welrelor.util.jdbc.DelegatingPreparedStatement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class LoggingStatement extends DelegatingPreparedStatement {
    /**
     * Captured once in the constructor from whether level 4 is enabled.
     */
    private boolean logging;
    private String sql;
    private ConnectionWrapper connectionWrapper;
    private Connection connection;

    /**
     * Any Throwable, runtime errors included, is logged with the SQL and rethrown as
     * WrappedSqlException; the query and execute methods below let exceptions pass through
     * unlogged.
     */
    public int executeUpdate() throws SQLException {
        if (logging)
            LeveledLogger.getInstance().log(4, connection.toString() + " - ExecuteUpdate: " + sql);
        try {
            int count = super.executeUpdate();
            if (logging)
                LeveledLogger.getInstance().log(4, connection.toString() + " - ExecuteUpdate completed");
            return count;
        } catch (Throwable e) {
            LeveledLogger.getInstance().log(0, connection.toString() + " - ExecuteUpdate error: " + sql);
            throw new WrappedSqlException(e);
        }
    }

    public ResultSet executeQuery() throws SQLException {
        if (logging)
            LeveledLogger.getInstance().log(4, connection.toString() + " - ExecuteQuery: " + sql);
        ResultSet rs = super.executeQuery();
        if (logging) LeveledLogger.getInstance().log(4, connection.toString() + " - ExecuteQuery completed");
        return rs;
    }

    /**
     * The parameter shadows the field, so the SQL passed in is what gets logged, not the SQL the
     * statement was prepared with.
     */
    public int executeUpdate(String sql) throws SQLException {
        if (logging) LeveledLogger.getInstance().log(4, connection.toString() + " - ExecuteUpdate: " + sql);
        try {
            int count = super.executeUpdate(sql);
            if (logging) LeveledLogger.getInstance().log(4, connection.toString() + " - ExecuteUpdate completed");
            return count;
        } catch (Throwable e) {
            LeveledLogger.getInstance().log(0, connection.toString() + " - ExecuteUpdate error: " + sql);
            throw new WrappedSqlException(e);
        }
    }

    public ResultSet executeQuery(String sql) throws SQLException {
        if (logging)
            LeveledLogger.getInstance().log(4, connection.toString() + " - ExecuteQuery: " + sql);
        ResultSet rs = super.executeQuery(sql);
        if (logging) LeveledLogger.getInstance().log(4, connection.toString() + " - ExecuteQuery completed");
        return rs;
    }

    public boolean execute(String sql) throws SQLException {
        if (logging)
            LeveledLogger.getInstance().log(4, connection.toString() + " - Execute: " + sql);
        boolean bool = super.execute(sql);
        if (logging) LeveledLogger.getInstance().log(4, connection.toString() + " - Execute completed");
        return bool;
    }

    void closeUnderlying() throws SQLException {
        super.close();
    }

    /**
     * The text goes through TextUtil.removeChar with character 0 and is then bound directly on the
     * delegate, bypassing any override in the superclass.
     */
    public void setString(int parameterIndex, String text) throws SQLException {
        text = TextUtil.removeChar(text, (char) 0);
        super.delegate.setString(parameterIndex, text);
    }

    /**
     * Always throws, so code holding this wrapper cannot close it; closeUnderlying is the path
     * that really closes the statement.
     */
    public void close() throws SQLException {
        throw new SQLException("NO CLOSE");
    }

    LoggingStatement(PreparedStatement statement, String sql, Connection conn, ConnectionWrapper conWrap) {
        super(statement);
        this.sql = sql;
        logging = LeveledLogger.getInstance().isLevelEnabled(4);
        connection = conn;
    }
}
