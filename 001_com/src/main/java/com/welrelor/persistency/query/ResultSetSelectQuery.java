/*
 * Prepares SQL text, given in the constructor or by an overriding createStatement, and wraps it as
 * a ResultSetStatement so callers read raw rows.
 */
package com.welrelor.persistency.query;

import java.sql.PreparedStatement;

public class ResultSetSelectQuery extends BaseQuery {
	public ResultSetQuery createQuery() throws Exception {
		String sql = getStatementText();
		PreparedStatement stmt = getConnection().prepareStatement(sql);
		return new ResultSetStatement(this, stmt);
	}

	public ResultSetQuery prepare() throws Exception {
		return createQuery();
	}

	private String statement;

	/**
	 * The no-argument constructor leaves the text null, so this throws unless overridden.
	 */
	protected String createStatement() throws Exception {
		if (statement == null) throw new Exception("no statement: either use different constructor, or override createStatement()");
		return statement;
	}

	public ResultSetSelectQuery(String statement) {
		this.statement = statement;
	}

	public ResultSetSelectQuery() {
	}
}
