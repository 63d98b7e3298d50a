/*
 * Holds a prepared statement's SQL until the owning TracingConnection runs its queue, instead of
 * running it at once. The execute and executeUpdate overloads record whether the call passed SQL
 * text, add this object to the connection's queue and report success right away. The exception is
 * execute: SQL whose upper-cased text starts with the prefix in encodedStrings[0] runs
 * immediately. TracingConnection.executeQueued later calls executeQueued, which replays either the
 * stored text or the bound parameters. Only closeUnchecked closes the wrapped statement.
 */
package com.welrelor.data.pool;

import com.welrelor.util.AbstractLogger;
import com.welrelor.util.jdbc.PreparedStatementWrapper;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Store the SQL result and arguments until they get executed in a batch.
 */
public class QueuedStatement extends PreparedStatementWrapper {
    private boolean logEnabled;
    private String sql;
    /**
     * True when the last queued call passed SQL text, so the replay uses executeUpdate(sql) rather
     * than the bound parameters.
     */
    private boolean textual;
    /**
     * The connection whose queue receives this statement; it must have been created with batching
     * on, or its queue list is null.
     */
    private TracingConnection batch;
    private static String[] encodedStrings = {
    		fromXorChars(toXorChars("")),
    		fromXorChars(toXorChars("")),
    		fromXorChars(toXorChars("")),
    		fromXorChars(toXorChars(""))};
    
    public int executeQueued() throws SQLException {
        if (logEnabled) {
            AbstractLogger.getInstance().logMessageAt(4, encodedStrings[2] + sql);
        }

        // Sends the text or the parameterized form, matching how the call was queued; the update
        // count comes from the real run.
        int rc = textual ? super.executeUpdate(sql) : super.executeUpdate();

        if (logEnabled) {
           	AbstractLogger.getInstance().logMessageAt(4, encodedStrings[1]);
        }

        return rc;
    }

    QueuedStatement(PreparedStatement pstmt, String sql, TracingConnection batch) {
        super(pstmt);
        this.sql = sql;
        this.batch = batch;
        this.logEnabled = AbstractLogger.getInstance().isLoggable(4);
    }

    /**
     * Method close
     *
     * @throws java.sql.SQLException
     */
    public void close() throws SQLException {
        // Always throws, so callers cannot close a statement that is still waiting in the queue.
        throw new SQLException(encodedStrings[3]);
    }

    /**
     * Enables implicit closing of statements.
     * @throws java.sql.SQLException
     */
    void closeUnchecked() throws SQLException {
        super.close();
    }

    /**
     * Method execute - save our SQL for later execution
     *
     * @return
     * @throws java.sql.SQLException
     */
    public boolean execute() throws SQLException {
        // The test runs on the constructor's SQL, upper-cased, so matching ignores case.
        if (!sql.toUpperCase().startsWith(encodedStrings[0])) {
            textual = false;
            batch.enqueue(this);
            return true;
        } else {
            return super.execute();
        }
    }

    /**
     * Method execute
     *
     * @param sql
     * @return
     * @throws java.sql.SQLException
     */
    public boolean execute(String sql) throws SQLException {
        if (!sql.toUpperCase().startsWith(encodedStrings[0])) {
            // Stores the text before queuing because executeQueued reads this field later.
            this.sql = sql;
            textual = true;
            batch.enqueue(this);
            return true;
        } else {
            return super.execute(sql);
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
        this.sql = sql;
        textual = true;
        batch.enqueue(this);
        // Returns 1 without touching the database, so this count does not reflect the real update.
        return 1;
    }

    /**
     * Method executeUpdate
     *
     * @return
     * @throws java.sql.SQLException
     */
    public int executeUpdate() throws SQLException {
        textual = false;
        batch.enqueue(this);
        return 1;
    }
    
    private static char[] toXorChars(String str) {
        char[] ret = str.toCharArray();
        
        if (ret.length < 2) {
        	ret[0] ^= '@';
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
    		case 0: k = '*'; break;
    		case 1: k = 'D'; break;
    		case 2: k = 'A'; break;
    		case 3: k = 'P'; break;
    		default: k = '@'; break;
    		}
    		
    		opt[i] = (char) (opt[i] ^ k);
    	}
    	
    	return new String(opt).intern();
    }
}
