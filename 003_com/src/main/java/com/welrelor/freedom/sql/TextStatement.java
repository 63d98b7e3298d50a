/*
 * Row statement that runs fixed SQL text on DatabaseManager's connection and queue. Rows are
 * mapped by whatever ObjectFactory.getInstance() returns, not by a mapper held per statement.
 */
package com.welrelor.freedom.sql;

import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.share.ObjectFactory;
import com.welrelor.data.RecordLoader;
import com.welrelor.data.RecordSource;
import com.welrelor.sql.RowStatement;

import java.sql.Connection;

public class TextStatement extends RowStatement {
    private String sqlText;

    public TextStatement(String sql) {
        sqlText = sql;
    }

    @Override
    protected String buildSql() throws Exception {
        return sqlText;
    }

    @Override
    protected Connection openConnection() throws Exception {
        return DatabaseManager.getConnection();
    }

    @Override
    protected RecordSource openSession() throws Exception {
        return DatabaseManager.getQueue();
    }

    @Override
    protected RecordLoader getMapper() throws Exception {
        // Asked on each call, so every TextStatement maps rows through whatever
        // ObjectFactory.getInstance() returns.
        return ObjectFactory.getInstance();
    }
}
