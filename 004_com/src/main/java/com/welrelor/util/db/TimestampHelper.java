package com.welrelor.util.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 * Convenience class to transform java.sql.Timestamp
 * into longs.
 */
public class TimestampHelper {


    /**
     * Transforms a java.sql.Timestamp column into
     * a long
     *
     * @param rs The java.sql.ResultSet pointing to
     * the row with the desired column to be transformed
     *
     * @param column The column number of the java.sql.Timestamp
     * to be retrieved.
     *
     * @return The retrieved value from the specified column
     * in the specified resultset represented in milliseconds.
     * If the corresponding column contains a null value
     * this method will return 0.
     */
    public static long getTimestampMillis(ResultSet rs, int column) throws SQLException {
        Date value = rs.getTimestamp(column);
        if (value != null) return value.getTime();
        else return 0;
    }

}
