package com.welrelor.persistency.query;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * ResultSetQuery can be used to return a plain table rather than a collection of
 * PersistentObjects.
 */

public interface ResultSetQuery extends ParamSetter {
	/**
	 * Rows come back as they are, not loaded as objects. The caller closes the result set.
	 */
	ResultSet executeQuery2() throws SQLException;

	ResultSet executeQuery() throws SQLException;
}
