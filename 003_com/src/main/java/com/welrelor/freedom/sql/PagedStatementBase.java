/*
 * Row statement on DatabaseManager's connection and queue that fetches a page along one of two
 * paths chosen by database type; subclasses supply the SQL.
 */
package com.welrelor.freedom.sql;

import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.data.RecordSource;
import com.welrelor.sql.ListQuery;
import com.welrelor.sql.RowStatement;

import java.sql.Connection;

public abstract class PagedStatementBase extends RowStatement {
    @Override
    protected Connection openConnection() throws Exception {
        return DatabaseManager.getConnection();
    }

    @Override
    protected RecordSource openSession() throws Exception {
        return DatabaseManager.getQueue();
    }

    @Override
    protected abstract String buildSql() throws Exception;

    public ListQuery fetchPage(int pageIndex, int pageSize) throws Exception {
        // Only a transactional database takes the paged query with index and size; otherwise the
        // whole query runs and both page arguments are unused.
        if (DatabaseType.isTransactional()) {
            return queryWithType(pageIndex, pageSize);
        } else {
            return query();
        }
    }
}
