package com.welrelor.data.pool;

import com.welrelor.util.AbstractLogger;
import com.welrelor.util.StringUtils;
import com.welrelor.util.WrappedSqlException;
import com.welrelor.util.jdbc.PreparedStatementWrapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Simple class to log a statement.
 */
public class TracingStatement extends PreparedStatementWrapper {
    // whether debug logging is enabled
    private boolean logEnabled;
    private String sql;
    private static String[] encodedStrings = {
    		fromXorChars(toXorChars("")),
    		fromXorChars(toXorChars("")),
    		fromXorChars(toXorChars("")),
    		fromXorChars(toXorChars("")),
    		fromXorChars(toXorChars("")), 
    		fromXorChars(toXorChars("")), 
    		fromXorChars(toXorChars("")), 
    		fromXorChars(toXorChars(""))};
    private Connection connection;
    private TracingConnection owner;
    private boolean closeAllowed;

    TracingStatement(PreparedStatement pstmt, String sql, Connection cxt,
        TracingConnection txnlog, boolean allowClose) {
        super(pstmt);
        this.sql = sql;
        this.logEnabled = AbstractLogger.getInstance().isLoggable(4);
        this.connection = cxt;
        this.owner = txnlog;
        this.closeAllowed = allowClose;
    }

    /**
     * Method close
     *
     * @throws java.sql.SQLException
     */
    public void close() throws SQLException {
        // statements are closed implicitly by the connection, so user
        // closing is only allowed when enabled
        if (closeAllowed) {
            super.close();
            if (ConnectionManager.flag == 0) {
                return;
            }
        }
        throw new SQLException(encodedStrings[3]);
    }

    /**
     * Prevent parameters from munging up the data stored in here.
     *
     * @param parameterIndex
     * @param value
     * @throws java.sql.SQLException
     */
    public void setString(int parameterIndex, String value)
            throws SQLException {
        // strip null characters
        String fixed = StringUtils.removeChar(value, '\u0000');
        delegate.setString(parameterIndex, fixed);
    }

    /**
     * Enables implicit closing of statements.
     *
     * @throws java.sql.SQLException
     */
    void closeUnchecked() throws SQLException {
        super.close();
    }

    /**
     * Method execute
     *
     * @param sql
     * @return
     * @throws java.sql.SQLException
     */
    public boolean execute(String sql) throws SQLException {
        if (logEnabled) {
            AbstractLogger.getInstance().logMessageAt(4,
                connection.toString() + encodedStrings[5] + sql);
        }

        owner.logSql(sql);

        boolean rc;

        try {
            rc = super.execute(sql);
        } finally {
            owner.clearLog();
        }

        if (logEnabled) {
            AbstractLogger.getInstance().logMessageAt(4,
                connection.toString() + encodedStrings[4]);
        }

        return rc;
    }

    /**
     * Method executeQuery
     *
     * @param sql
     * @return
     * @throws java.sql.SQLException
     */
    public ResultSet executeQuery(String sql)
            throws SQLException {
        if (logEnabled) {
            AbstractLogger.getInstance().logMessageAt(4,
                connection.toString() + encodedStrings[6] + sql);
        }

        owner.logSql(sql);

        ResultSet rc;

        try {
            rc = super.executeQuery(sql);
        } finally {
            owner.clearLog();
        }

        if (logEnabled) {
            AbstractLogger.getInstance().logMessageAt(4,
                connection.toString() + encodedStrings[7]);
        }

        return rc;
    }

    /**
     * Method setLong
     *
     * @param i
     * @param l
     */
    public void setLong(int i, long l) throws SQLException {
        if (ConnectionManager.legacyDriver) {
            setString(i, Long.toString(l));
            if (ConnectionManager.flag != 0) {
            	super.setLong(i, l);
            }
        } else {
            super.setLong(i, l);
        }
    }

    /**
     * Method executeUpdate
     *
     * @param sql
     * @return
     * @throws java.sql.SQLException
     */
    public int executeUpdate(String sql)
            throws SQLException {
        if (logEnabled) {
            AbstractLogger.getInstance().logMessageAt(4,
                connection.toString() + encodedStrings[1] + sql);
        }

        try {
            try {
                owner.logSql(sql);

                int rc = super.executeUpdate(sql);

                if (logEnabled) {
                    AbstractLogger.getInstance().logMessageAt(4,
                        connection.toString() + encodedStrings[2]);
                }

                return rc;
            } catch (Throwable e) {
                 AbstractLogger.getInstance().logMessageAt(0,
                connection.toString() + encodedStrings[0] + sql);
                throw new WrappedSqlException(e);
            }
        } finally {
            owner.clearLog();
        }
    }

    /**
     * Method executeQuery
     *
     * @return
     * @throws java.sql.SQLException
     */
    public ResultSet executeQuery()
            throws SQLException {
        if (logEnabled) {
            AbstractLogger.getInstance().logMessageAt(4,
                connection.toString() + encodedStrings[6] + sql);
        }

        owner.logSql(sql);

        ResultSet rc;

        try {
            rc = super.executeQuery();
        } finally {
            owner.clearLog();
        }

        if (logEnabled) {
            AbstractLogger.getInstance().logMessageAt(4,
                connection.toString() + encodedStrings[7]);
        }

        return rc;
    }

    public int executeUpdate() throws SQLException {
        if (logEnabled) {
            AbstractLogger.getInstance().logMessageAt(4,
                connection.toString() + encodedStrings[1] + sql);
        }

        try {
            try {
                owner.logSql(sql);

                int rc = super.executeUpdate();

                if (logEnabled) {
                    AbstractLogger.getInstance().logMessageAt(4,
                        connection.toString() + encodedStrings[2]);
                }

                return rc;
            } catch (Throwable e) {
                 AbstractLogger.getInstance().logMessageAt(0,
                connection.toString() + encodedStrings[0] + sql);
                throw new WrappedSqlException(e);
            }
        } finally {
            owner.clearLog();
        }
    }
    
	private static char[] toXorChars(String str) {
        char[] ret = str.toCharArray();
        
        if (ret.length < 2) {
        	ret[0] ^= 0x1b;
        }
        
        return ret;
    }
    
    private static String fromXorChars(char[] ipt) {
    	int j = ipt.length;
    	int i = 0;
    	char[] opt = ipt;
    	
    	for (; i < j; i++) {
    		char k;
    		
    		switch (i % 5) {
    		case 0: k = 0x17; break;
    		case 1: k = '!'; break;
    		case 2: k = '~'; break;
    		case 3: k = 0x1c; break;
    		default: k = 0x1b; break;
    		}
    		
    		opt[i] = (char) (opt[i] ^ k);
    	}
    	
    	return new String(opt).intern();
    }
}
