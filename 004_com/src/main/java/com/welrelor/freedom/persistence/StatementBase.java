/*
 * Defines the base for statements run on the connection manager's connection and session.
 * Subclasses supply only the statement text.
 */
package com.welrelor.freedom.persistence;

import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.db.RecordSession;
import com.welrelor.orm.query.StatementCore;

import java.sql.Connection;

public abstract class StatementBase extends StatementCore {
	
	protected Connection connection() throws Exception {
		return ConnectionManager.getEngineConnection();
	}
	
	protected RecordSession session() throws Exception {
		return ConnectionManager.getEngineSettings();
	}
	
	protected abstract String getQuery() throws Exception;
    
}
