/*
 * Base for child loaders whose children point to their parent through a long id. Subclasses read
 * and write that id on a record and name the table and key column, while the connection and record
 * store come from EmbeddedDatabase.
 */
package com.welrelor.freedom.store;

import com.welrelor.freedom.accounts.EmbeddedDatabase;
import com.welrelor.persistency.PersistentObject;
import com.welrelor.persistency.RecordStore;
import com.welrelor.persistency.lazy.ChildLoader;

import java.sql.Connection;

public abstract class 
	ParentLinkedBase 
extends 
	ChildLoader
{
	protected abstract long getParentId( PersistentObject record ) throws Exception;
	
	protected abstract void setParentId( PersistentObject record, long value ) throws Exception;
	
	protected abstract String keyColumn();
	
	protected abstract String tableName();

	protected Connection connection() throws Exception {
		return EmbeddedDatabase.getConnection();
	}

	protected RecordStore getCache() throws Exception {
		return EmbeddedDatabase.getPersistencyFactory();
	}
}
