/*
 * Runs the prepared select and turns each row into a persistent object. Loading depends on the
 * owning query: a PolyQuery loads by the id in column 1 through its loader; any other query reads
 * the row through its loader when one is set, and otherwise reuses the session's object for that
 * id or builds one from the row.
 */
package com.welrelor.persistency.query;

import com.welrelor.persistency.CloseableIterator;
import com.welrelor.persistency.ObjectNotFoundException;
import com.welrelor.persistency.RecordLoader;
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
class StandardSelect extends AbstractSelectQuery {

	boolean polymorphic;

	/**
	 * startRow and maxRows are handed to the iterator; an SQLException becomes a ChainedException
	 * carrying the statement text.
	 */
	public CloseableIterator iterate(int startRow, int maxRows) throws Exception {
		PreparedStatement stmt = getStatement();
		try {
			ResultSet rs = stmt.executeQuery();
			return new ResultSetIterator(this, stmt, rs, startRow, maxRows);
		} catch (SQLException e) {
			throw new ChainedException("[" + query.getStatementText() + ']', e);
		}
	}

	public CloseableIterator iterator() throws Exception {
		PreparedStatement stmt = getStatement();
		try {
			ResultSet rs = stmt.executeQuery();
			return new ResultSetIterator(this, stmt, rs);
		} catch (SQLException e) {
			throw new ChainedException("[" + query.getStatementText() + ']', e);
		}
	}

	/**
	 * Drains the windowed iterator into a new list.
	 */
	public List list(int startRow, int maxRows) throws Exception {
		List ret = new ArrayList();
		Iterator iter = iterate(startRow, maxRows);
		while (iter.hasNext()) {
			SqlPersistentObject spo = (SqlPersistentObject) iter.next();
			ret.add(spo);
		}
		return ret;
	}

	SqlPersistentObject load(ResultSet rs) throws Exception {
		SqlPersistentObject candidate;
		if (polymorphic) {
			long id = rs.getLong(1);
			// An id with no object loads as null instead of failing.
			try {
				candidate = ((PolyQuery) query).getLoader().loadById(id);
			} catch (ObjectNotFoundException e) {
				candidate = null;
			}
		} else {
			PolyBaseQuery filteredQuery = (PolyBaseQuery) query;
			RecordLoader loader = filteredQuery.getLoader();
			if (loader == null) {
				long id = rs.getLong(1);
				// Reuse an already loaded object; deleted ones are skipped
				candidate = ((SqlPersistentObject) filteredQuery.getSession().load(id));
				// When the id is not in the session, a fresh child is filled from the current row.
				if (candidate == null) {
					candidate = filteredQuery.createChild2();
					candidate.readRow(rs);
				} else if (candidate.isDeleted()) {
					return null;
				}
			} else
				try {
					candidate = (filteredQuery.getLoader().loadFromRow(rs));
				} catch (ObjectNotFoundException e) {
					candidate = null;
				}
		}
		return candidate;
	}

	StandardSelect(BaseQuery bq, PreparedStatement stmt) throws Exception {
		super(bq, stmt);
		// Fixed once here, so load's branch depends only on the owner's class.
		polymorphic = bq instanceof PolyQuery;
	}
}
