/*
 * Holds SQL text for writes or raw reads: createUpdate, prepare and prepareUpdate each prepare a
 * fresh statement wrapped as an UpdateStatement, while createQuery wraps one as a
 * ResultSetStatement. The text is built once and cached by getStatementText.
 */
package com.welrelor.persistency.query;

import java.sql.PreparedStatement;

public class StatementQuery extends BaseQuery {
	public UpdateQuery createUpdate() throws Exception {
		String sql = getStatementText();
		PreparedStatement stmt = getConnection().prepareStatement(sql);
		return new UpdateStatement(this, stmt);
	}

	public UpdateQuery prepare() throws Exception {
		return createUpdate();
	}

	public UpdateQuery prepareUpdate() throws Exception {
		return createUpdate();
	}

	public ResultSetQuery createQuery() throws Exception {
		PreparedStatement stmt = getConnection().prepareStatement(getStatementText());
		return new ResultSetStatement(this, stmt);
	}

	private String statement;

	/**
	 * Throws when the no-argument constructor was used and this is not overridden.
	 */
	protected String createStatement() throws Exception {
		if (statement == null) throw new Exception("no statement: either use different constructor, or override createStatement()");
		return statement;
	}

	public StatementQuery(String statement) {
		this.statement = statement;
	}

	public StatementQuery() {
	}
}
