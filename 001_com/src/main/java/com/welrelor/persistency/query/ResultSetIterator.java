package com.welrelor.persistency.query;

import com.welrelor.persistency.CloseableIterator;
import com.welrelor.persistency.SqlPersistentObject;
import com.welrelor.util.WrappedRuntimeException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.NoSuchElementException;

/**
 * Reads one object ahead: current holds the next object to return, and null means there is none
 * left.
 */
class ResultSetIterator implements CloseableIterator {
	private final StandardSelect query;
	SqlPersistentObject current;
	int rowIndex;
	int maxRows;
	int startRow;
	boolean exhausted;
	PreparedStatement statement;
	ResultSet resultSet;

	/**
	 * Setting exhausted stops advance from reading the closed result set.
	 */
	public void close() throws Exception {
		resultSet.close();
		exhausted = true;
	}

	public void remove() {
		throw new UnsupportedOperationException("Not supported from a ResultSet");
	}

	/**
	 * Checked exceptions are wrapped because Iterator.next cannot declare them.
	 */
	public Object next() {
		if (!hasNext())
			throw new NoSuchElementException();
		try {
			SqlPersistentObject ret = current;
			advance();
			return ret;
		} catch (Exception e) {
			throw new WrappedRuntimeException(e);
		}
	}

	public boolean hasNext() {
		return (current != null);
	}

	/**
	 * Prefetches the next non-null object. Rows that load to null are skipped. The result set is
	 * closed when rows run out or the maxRows-th object is loaded. For example, maxRows 3 yields
	 * three objects. A maxRows of 0 or less never matches, so it sets no limit.
	 */
	private void advance() throws Exception {
		current = null;
		while (!exhausted) {
			if (current != null)
				break;
			if (resultSet.next()) {
				current = query.load(resultSet);
			} else
				close();
		}
		rowIndex++;
		if (rowIndex == this.maxRows)
			close();
	}

	ResultSetIterator(StandardSelect query, PreparedStatement stmt, ResultSet rs, int startRow, int maxRows)
		throws Exception {
		this.query = query;
		this.statement = stmt;
		this.resultSet = rs;
		this.startRow = startRow;
		this.maxRows = maxRows;
		// Skips startRow rows. With startRow 10 the cursor sits on row 10, so the first row loaded
		// is row 11.
		if (startRow > 0) {
			rs.absolute(startRow);
		}
		advance();
	}

	ResultSetIterator(StandardSelect query, PreparedStatement stmt, ResultSet rs) throws Exception {
		this(query, stmt, rs, 0, -1);
	}
}
