/*
 * Reads a timestamp column as epoch milliseconds, returning 0 when the column is SQL NULL.
 */
package com.welrelor.util.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class TimestampUtil {

	public static long getTimestampMillis(ResultSet rs, int col) throws SQLException {
		Date tsGregorian = rs.getTimestamp(col);
		return (tsGregorian == null) ? 0l : tsGregorian.getTime();
	}

}
