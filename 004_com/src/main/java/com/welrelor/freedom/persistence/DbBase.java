/*
 * Defines a record registry bound to the connection manager's session and connection. It turns a
 * failed row read into a null result instead of an exception.
 */
package com.welrelor.freedom.persistence;

import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.db.RecordException;
import com.welrelor.db.RecordRegistry;
import com.welrelor.db.RecordSession;
import com.welrelor.db.TypedRecord;

import java.sql.Connection;
import java.sql.ResultSet;

public abstract class DbBase extends RecordRegistry {

	protected RecordSession getSession() throws Exception {
		return ConnectionManager.getEngineSettings();
	}
	
	protected Connection getConnection() throws Exception {
		return ConnectionManager.getEngineConnection();
	}

	/**
	 * A RecordException while reading a row yields null, so callers must handle null. Other
	 * exceptions still propagate.
	 */
	public TypedRecord readRecord(ResultSet resultSet) throws Exception {
		try {
			return super.readRecord(resultSet);
		} catch (RecordException e) {
			return null;
		}
	}
}
