/*
 * Builds first and all for select statements on top of the subclass hooks: load turns one row into
 * an object, and iterator runs a full pass. A SQLException from execution is rethrown as a
 * ChainedException whose message is the statement text in brackets.
 */
package com.welrelor.persistency.query;

import com.welrelor.persistency.CloseableIterator;
import com.welrelor.persistency.SqlPersistentObject;
import com.welrelor.util.ChainedException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * For internal use only
 */
abstract class AbstractSelectQuery extends BaseStatement implements Query {
	public abstract List list(int fromRow, int toRow) throws Exception;

	public SqlPersistentObject first() throws Exception {
		PreparedStatement stmt = getStatement();
		ResultSet rs;
		try {
			rs = stmt.executeQuery();
		} catch (SQLException e) {
			throw new ChainedException("[" + query.getStatementText() + ']', e);
		}
		SqlPersistentObject candidate;
		// Only the first row is read: an empty result gives null, and the result set is closed
		// before returning.
		if (rs.next()) {
			candidate = load(rs);
		} else
			candidate = null;
		rs.close();
		return candidate;
	}

	abstract SqlPersistentObject load(ResultSet rs) throws Exception;

	public abstract CloseableIterator iterator() throws Exception;

	public List all() throws Exception {
		List ret = new ArrayList();
		Iterator iter = iterator();
		while (iter.hasNext()) {
			SqlPersistentObject spo = (SqlPersistentObject) iter.next();
			ret.add(spo);
		}
		return ret;
	}

	public AbstractSelectQuery(BaseQuery bq, PreparedStatement stmt) throws Exception {
		super(bq, stmt);
	}
}
