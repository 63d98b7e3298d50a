/*
 * Base for result-set queries, extended by SqlUpdate, that use EmbeddedDatabase's connection and
 * record store and leave only the SQL text to each subclass's createStatement.
 */
package com.welrelor.freedom.store;

import com.welrelor.freedom.accounts.EmbeddedDatabase;
import com.welrelor.persistency.RecordStore;
import com.welrelor.persistency.query.ResultSetSelectQuery;

import java.sql.Connection;

public abstract class
    SqlUpdateBase
    extends 
    	ResultSetSelectQuery
{
    protected RecordStore getSession() throws Exception {
        return EmbeddedDatabase.getPersistencyFactory();
    }

    protected Connection getConnection() throws Exception {
        return EmbeddedDatabase.getConnection();
    }

    protected abstract String createStatement() throws Exception;
}
