/*
 * Base for polymorphic select queries whose SQL text each subclass builds in createStatement, run
 * against EmbeddedDatabase's connection and record store.
 */
package com.welrelor.freedom.store;

import com.welrelor.freedom.accounts.EmbeddedDatabase;
import com.welrelor.persistency.RecordStore;
import com.welrelor.persistency.query.PolySelectQuery;

import java.sql.Connection;

public abstract class
    SqlBatchBase
    extends PolySelectQuery
{
    protected abstract String createStatement() throws Exception;

    protected RecordStore getSession() throws Exception {
        return EmbeddedDatabase.getPersistencyFactory();
    }

    protected Connection getConnection() throws Exception {
        return EmbeddedDatabase.getConnection();
    }
}
