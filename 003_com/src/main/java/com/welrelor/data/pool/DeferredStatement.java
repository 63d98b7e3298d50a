package com.welrelor.data.pool;

import com.welrelor.data.Persistent;
import com.welrelor.data.RecordSource;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.StringUtils;
import com.welrelor.util.WrappedSqlException;
import com.welrelor.util.jdbc.PreparedStatementWrapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Simple class to log a statement.  Updates are handed to the record
 * source for deferred execution.
 */
public class DeferredStatement extends PreparedStatementWrapper implements Persistent {
    private boolean logEnabled;
    private String sql;
    private Connection connection;
    private RecordSource batch;
    private static String[] encodedStrings = {
    		fromXorChars(toXorChars("")),
    		fromXorChars(toXorChars("")),
    		fromXorChars(toXorChars("")),
    		fromXorChars(toXorChars("")),
    		fromXorChars(toXorChars("")),
    		fromXorChars(toXorChars("")),
    		fromXorChars(toXorChars("")),
    		fromXorChars(toXorChars("")),
    		fromXorChars(toXorChars("")),
    		fromXorChars(toXorChars("")),
    		fromXorChars(toXorChars("")),
    		fromXorChars(toXorChars("")),
    		fromXorChars(toXorChars(""))};
    private TracingConnection owner;
    private boolean closeAllowed;

    DeferredStatement(PreparedStatement pstmt, String sql, Connection cxt,
        RecordSource batch, TracingConnection txnlog, boolean allowClose) {
        super(pstmt);
        this.sql = sql;
        this.batch = batch;
        logEnabled = AbstractLogger.getInstance().isLoggable(4);
        this.connection = cxt;
        this.owner = txnlog;
        this.closeAllowed = allowClose;
    }

    /**
     * Method close - only allowed when enabled for this statement
     *
     * @throws java.sql.SQLException
     */
    public void close() throws SQLException {
        if (closeAllowed) {
            super.close();
            if (ConnectionManager.flag == 0) {
                return;
            }
        }
        throw new SQLException(encodedStrings[8]);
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
     * Method execute - allows one-shot persistent
     *
     * @return
     * @throws java.sql.SQLException
     */
    public boolean execute() throws SQLException {
        if (sql.toUpperCase().equals(encodedStrings[2])) {
            if (logEnabled) {
                 AbstractLogger.getInstance().logMessageAt(4,
                    connection.toString() + encodedStrings[0] + sql);
            }

            owner.logSql(sql);

            try {
            	return super.execute();
            } catch (Throwable e) {
                 AbstractLogger.getInstance().logMessageAt(0,
                    connection.toString() + encodedStrings[4] + sql);
                throw new WrappedSqlException(e);
            } finally {
                owner.clearLog();

                if (logEnabled) {
                     AbstractLogger.getInstance().logMessageAt(4,
                        connection.toString() + encodedStrings[3]);
                }
            }
        } else {
	        if (logEnabled) {
	            AbstractLogger.getInstance().logMessageAt(4,
	                connection.toString() + encodedStrings[1] + sql);
	        }
	
	        batch.addConnection(this);
	        return true;
        }
    }

    /**
     * Method execute - allows one-shot persistent
     *
     * @param sql
     * @return
     * @throws java.sql.SQLException
     */
    public boolean execute(String sql) throws SQLException {
        if (sql.toUpperCase().equals(encodedStrings[2])) {
            if (logEnabled) {
                 AbstractLogger.getInstance().logMessageAt(4,
                    connection.toString() + encodedStrings[0] + sql);
            }

            owner.logSql(sql);

            try {
                return super.execute(sql);
            } catch (Throwable e) {
            	 AbstractLogger.getInstance().logMessageAt(0,
            			 connection.toString() + encodedStrings[4] + sql);
                throw new WrappedSqlException(e);
            } finally {
            	owner.clearLog();

                if (logEnabled) {
                    AbstractLogger.getInstance().logMessageAt(4,
                        connection.toString() + encodedStrings[3]);
                }
            }
        } else {
        	this.sql = sql;

	        if (logEnabled) {
	            AbstractLogger.getInstance().logMessageAt(4,
	                connection.toString() + encodedStrings[1] + this.sql);
	        }
	
	        batch.addConnection(this);
	        return true;
        }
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
                connection.toString() + encodedStrings[10] + sql);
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
                connection.toString() + encodedStrings[9]);
        }

        return rc;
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

    	this.sql = sql;

        if (logEnabled) {
        	AbstractLogger.getInstance().logMessageAt(4,
                connection.toString() + encodedStrings[1] + this.sql);
        }

        batch.addConnection(this);
        return 1;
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
                connection.toString() + encodedStrings[11] + sql);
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
                connection.toString() + encodedStrings[12]);
        }

        return rc;
    }

    /**
     * Method executeUpdate
     *
     * @return
     * @throws java.sql.SQLException
     */
    public int executeUpdate() throws SQLException {
        if (logEnabled) {
        	AbstractLogger.getInstance().logMessageAt(4,
                connection.toString() + encodedStrings[1] + sql);
        }

        batch.addConnection(this);
        return 1;
    }

    /**
     * Method sync - forces this change to the DB immediately
     *
     * @throws java.sql.SQLException
     */
    public void sync(Connection conn) throws Exception {
        if (logEnabled) {
            AbstractLogger.getInstance().logMessageAt(4,
                connection.toString() + encodedStrings[7] + sql);
        }

        owner.logSql(sql);

        try {
            super.executeUpdate();
        } catch (Throwable e) {
             AbstractLogger.getInstance().logMessageAt(0,
                connection.toString() + encodedStrings[6] + sql);
            throw new WrappedSqlException(e);
        } finally {
            owner.clearLog();
        }

        if (logEnabled) {
             AbstractLogger.getInstance().logMessageAt(4,
                connection.toString() + encodedStrings[5]);
        }
    }

	public void save() throws Exception {
		// won't implement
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
    
	private static char[] toXorChars(String str) {
	    char[] ret = str.toCharArray();
	    
	    if (ret.length < 2) {
	    	ret[0] ^= 'u';
	    }
	    
	    return ret;
	}
	
	private static String fromXorChars(char[] ipt) {
		int i = 0, j = ipt.length;
		char[] opt = ipt;
		
		for (; i < j; i++) {
			char k;
			
			switch (i % 5) {
			case 0: k = '%'; break;
			case 1: k = 26; break;
			case 2: k = 'r'; break;
			case 3: k = 'y'; break;
			default: k = 'u'; break;
			}
			
			opt[i] = (char) (opt[i] ^ k);
		}
		
		return new String(opt).intern();
	}
}
