/*
 * Base for plain queries bound to EmbeddedDatabase's connection and record store, where each
 * subclass names the table it works on through getTableName.
 */
package com.welrelor.freedom.store;

import com.welrelor.freedom.accounts.EmbeddedDatabase;
import com.welrelor.persistency.RecordStore;
import com.welrelor.persistency.query.PlainQuery;

import java.sql.Connection;

public abstract class SqlStatementBase
extends 
	PlainQuery
{
	protected abstract String getTableName() throws Exception;
	
    protected RecordStore getSession() throws Exception {
    	return EmbeddedDatabase.getPersistencyFactory();
    }

    protected Connection getConnection() throws Exception {
        return EmbeddedDatabase.getConnection();
    }
}
