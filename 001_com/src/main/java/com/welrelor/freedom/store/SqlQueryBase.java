/*
 * Base for statement queries that takes its connection and record store from EmbeddedDatabase.
 * Subclasses supply only the SQL text through createStatement, as SqlQuery does with fixed text.
 */
package com.welrelor.freedom.store;

import com.welrelor.freedom.accounts.EmbeddedDatabase;
import com.welrelor.persistency.RecordStore;
import com.welrelor.persistency.query.StatementQuery;

import java.sql.Connection;

public abstract class SqlQueryBase
    extends 
    	StatementQuery
{
    protected RecordStore getSession() throws Exception {
        return EmbeddedDatabase.getPersistencyFactory();
    }

    protected Connection getConnection() throws Exception {
        return EmbeddedDatabase.getConnection();
    }

    protected abstract String createStatement() throws Exception;
}
