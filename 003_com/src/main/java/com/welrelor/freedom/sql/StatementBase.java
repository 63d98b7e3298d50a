/*
 * Runs a query on DatabaseManager's connection and record queue; subclasses supply only the SQL
 * text, and each open call goes back to DatabaseManager.
 */
package com.welrelor.freedom.sql;

import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.data.RecordSource;
import com.welrelor.sql.QueryStatement;

import java.sql.Connection;

public abstract class StatementBase extends QueryStatement {
    @Override
    protected abstract String buildSql() throws Exception;

    @Override
    protected Connection openConnection() throws Exception {
        return DatabaseManager.getConnection();
    }

    @Override
    protected RecordSource openSession() throws Exception {
        return DatabaseManager.getQueue();
    }
}
