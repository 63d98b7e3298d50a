/*
 * Defines a query whose text is fixed at construction. It runs on the connection manager's
 * connection and session and resolves result records through the RequestFactory registry.
 */
package com.welrelor.freedom.persistence;

import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.attachments.RequestFactory;
import com.welrelor.db.RecordRegistry;
import com.welrelor.db.RecordSession;
import com.welrelor.orm.query.QueryCore;

import java.sql.Connection;

public class QueryOnly extends QueryCore {
	
	private String query;

	public QueryOnly(String query) {
		this.query = query;
	}
	
	protected String getQuery() throws Exception {
		return query;
	}

	protected Connection connection() throws Exception {
		return ConnectionManager.getEngineConnection();
	}
	
	protected RecordSession session() throws Exception {
		return ConnectionManager.getEngineSettings();
	}
	
	/**
	 * Records in the results are built through the RequestFactory instance rather than a per-query
	 * factory.
	 */
	protected RecordRegistry registry() throws Exception {
		return RequestFactory.getInstance();
	}
}
