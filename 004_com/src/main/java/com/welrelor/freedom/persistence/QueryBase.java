/*
 * Defines the base for queries run on the connection manager's connection and session. Subclasses
 * supply only the query text.
 */
package com.welrelor.freedom.persistence;

import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.db.RecordSession;
import com.welrelor.db.query.Query;

import java.sql.Connection;

abstract public class QueryBase extends Query {

	abstract protected String getQuery() throws Exception;

	protected Connection connection() throws Exception {
		return ConnectionManager.getEngineConnection();
	}
	
	protected RecordSession session() throws Exception{
		return ConnectionManager.getEngineSettings();
	}
}
