/*
 * Runs a plain select on the connection and record queue that DatabaseManager supplies, so a
 * subclass only writes the SQL body; each open call goes back to DatabaseManager.
 */
package com.welrelor.freedom.sql;

import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.data.RecordSource;
import com.welrelor.sql.PlainSelectStatement;

import java.sql.Connection;

public abstract class ConnectedStatementBase extends PlainSelectStatement {
    @Override
    protected Connection openConnection() throws Exception {
        return DatabaseManager.getConnection();
    }

    @Override
    protected RecordSource openSession() throws Exception {
        return DatabaseManager.getQueue();
    }

    @Override
    protected abstract String getSqlBody() throws Exception;
}
