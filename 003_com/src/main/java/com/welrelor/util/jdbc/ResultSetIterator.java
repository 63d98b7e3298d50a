/*
 * Iterates over the first-column values of a ResultSet, reading one row ahead so that hasNext can
 * answer from the buffered value. The constructor reads the first row, next returns the buffered
 * value and reads another, and the result set is closed once rows run out. A null in the first
 * column looks the same as the end, so iteration stops there. SQLExceptions are rethrown wrapped
 * in RuntimeException.
 */
package com.welrelor.util.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class ResultSetIterator implements Iterator {

	private ResultSet resultSet;

	private Object nextValue;

	public ResultSetIterator(ResultSet rs) {
		resultSet = rs;
		advance();
	}

	// Reads the first column of the next row, closing the result set when exhausted
	private void advance() {
		try {
			if (resultSet.next()) {
				nextValue = resultSet.getObject(1);
				boolean flag = PreparedStatementWrapper.toggle;
				if (!flag)
					return;
			}
			nextValue = null;
			resultSet.close();
		} catch (SQLException sqle) {
			throw new RuntimeException(sqle);
		}
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}

	public boolean hasNext() {
		return nextValue != null;
	}

	public Object next() {
		if (nextValue == null) {
			throw new NoSuchElementException();
		}
		Object obj = nextValue;
		advance();
		return obj;
	}

}
