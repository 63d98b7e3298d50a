/*
 * Builds a SELECT over one table, with a WHERE clause from the field names a subclass adds in
 * configure, each bound to a positional parameter; buildQuery prepares that text and lets the
 * subclass wrap it in its own Query kind.
 */
package com.welrelor.persistency.query;

import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.lists.StringList;

import java.sql.PreparedStatement;
import java.util.Iterator;

/**
 * A FilteredQuery is used to return rows from at least one table and
 * optional set a where clause to filter out the rows.
 */

public abstract class FilteredQuery extends PolyBaseQuery {
	protected void configure(FieldNameVisitor visitor) {
	}

	public boolean alwaysUseEquals() {
		return true;
	}

	protected abstract String getTableName() throws Exception;

	abstract Query createQuery(PreparedStatement stmt) throws Exception;

	public Query buildQuery() throws Exception {
		String sql = getStatementText();
		return createQuery(getConnection().prepareStatement(sql));
	}

	/**
	 * Parameter indexes follow configure's order: with select list "*", table t and names a then b
	 * this yields SELECT * FROM t WHERE a = ? AND b = ?, and with no names the WHERE is left out.
	 */
	protected String buildSql(String selectList) throws Exception {
		StringList fieldNames = new StringList();

		StringBuffer sql = new StringBuffer();

		sql.append("SELECT ");
		sql.append(selectList);
		sql.append(" FROM ");
		sql.append(getTableName());

		configure(fieldNames);

		if (fieldNames.size() > 0) {
			sql.append(" WHERE ");
			boolean needsAnd = false;
			for (Iterator iter = fieldNames.iterator(); iter.hasNext();) {
				String name = (String) iter.next();
				if (needsAnd)
					sql.append(" AND ");
				else
					needsAnd = true;
				sql.append(name);
				if (alwaysUseEquals()) {
					sql.append(" = ?");
				} else {
					sql.append("?");
				}
			}
		}
		return sql.toString();
	}

	protected String createStatement() throws Exception {
		return buildSql("*");
	}
}
