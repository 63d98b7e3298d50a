/*
 * Defines the base for named page stores, binding DataStore to the connection manager's session
 * and connection. Subclasses supply a name and a kind. They also define how a page id is written
 * into a record and read back out of it.
 */
package com.welrelor.freedom.persistence;

import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.db.PersistentObject;
import com.welrelor.db.RecordSession;
import com.welrelor.orm.store.DataStore;

import java.sql.Connection;

public abstract class PageStoreBase extends DataStore {
	
	protected RecordSession session() throws Exception {
		return ConnectionManager.getEngineSettings();
	}
	
	protected Connection connection() throws Exception {
        return ConnectionManager.getEngineConnection();
    }
	
	protected abstract String getName();
	protected abstract String getKind();
	/**
	 * Sets the page id on a record. NamedSource and PageSource store it in the record's key or
	 * blockId.
	 */
	protected abstract void assignPage(PersistentObject owner, long pid) throws Exception;
	/**
	 * Reads back the page id that assignPage stored on the record.
	 */
	protected abstract long readPage(PersistentObject owner) throws Exception;
}
