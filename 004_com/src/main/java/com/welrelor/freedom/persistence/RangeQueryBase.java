/*
 * Defines the base for queries that can fetch results in chunks on the connection manager's
 * connection and session. Subclasses supply the query text.
 */
package com.welrelor.freedom.persistence;

import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.db.RecordSession;
import com.welrelor.orm.query.QueryCore;
import com.welrelor.db.query.QueryExecutor;

import java.sql.Connection;

public abstract class RangeQueryBase extends QueryCore {

	protected Connection connection() throws Exception {
		return ConnectionManager.getEngineConnection();
	}

	protected RecordSession session() throws Exception {
		return ConnectionManager.getEngineSettings();
	}
	
	abstract protected String getQuery() throws Exception;

	/**
	 * Only when the database dialect is transactional is a chunk opened from offset with chunk
	 * size. Otherwise both arguments are ignored and the full result is opened.
	 */
	public QueryExecutor fetchRange(int offset, int chunk) throws Exception {

		if (DatabaseDialect.isTransactional())
			return openRange(offset, chunk);
		else
			return openAll();
	}
}
