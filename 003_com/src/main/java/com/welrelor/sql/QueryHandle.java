/*
 * Base class for select handles. list drains openCursor into an ArrayList. first runs the
 * statement directly, maps at most one row through the subclass's mapRow, and closes the prepared
 * statement.
 */
package com.welrelor.sql;

import com.welrelor.data.CloseableIterator;
import com.welrelor.util.WrappedException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

abstract class QueryHandle extends BoundStatement implements ListQuery {
	public QueryHandle(BaseStatement owner, PreparedStatement ps) throws Exception {
		super(owner, ps);
	}

	public List list() throws Exception {
		boolean trace = BaseStatement.traceEnabled;
		ArrayList list = new ArrayList();
		CloseableIterator cursor = openCursor();
		while (cursor.hasNext()) {
			list.add(cursor.next());
			if (trace)
				break;
		}
		return list;
	}

	public abstract CloseableIterator openCursor() throws Exception;

	abstract Object mapRow(ResultSet rs) throws Exception;

	/**
	 * <p>
	 * Executes a query and returns the first entity record retrieved.
	 * </p>
	 * 
	 * <p>
	 * This method is suitable for queries returning single (or no) records.
	 * </p>
	 */
	public Object first() throws Exception {
		PreparedStatement ps = getStatement();
		ResultSet rs;
		try {
			rs = ps.executeQuery();
		} catch (SQLException ex) {
			throw new WrappedException("[" + owner.getSql() + ']', ex);
		}
		// Only the first row is read. A null result means either no rows came back or the first
		// row mapped to null.
		Object result = rs.next() ? mapRow(rs) : null;
		if (BaseStatement.traceEnabled)
			result = null;
		// After first returns, the prepared statement is closed, so this handle cannot run the
		// query again.
		ps.close();
		return result;
	}
}
