/*
 * Prepares the statement text on the current connection and wraps it for loading: createQuery uses
 * StandardSelect, and createIndexedQuery uses IndexedLoader.
 */
package com.welrelor.persistency.query;

import java.sql.PreparedStatement;

/**
 * A query whose rows are loaded through its loader.
 */

public abstract class PolySelectQuery extends PolyBaseQuery {
	/**
	 * The index is passed to the loader's loadFromRowTyped for every row.
	 */
	public Query createIndexedQuery(int classColumnIndex) throws Exception {
		String sql = getStatementText();
		PreparedStatement stmt = getConnection().prepareStatement(sql);
		return new IndexedLoader(this, stmt, classColumnIndex);
	}

	public Query createQuery() throws Exception {
		String sql = getStatementText();
		PreparedStatement stmt = getConnection().prepareStatement(sql);
		return new StandardSelect(this, stmt);
	}
}
