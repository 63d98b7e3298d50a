package com.welrelor.freedom.contactimport;

import com.welrelor.db.query.ResultSetSource;

import java.sql.ResultSet;

/**
 * Reads a single integer value from a query result.
 */
public class ResultCounter {
    /**
     * Get the integer from a query result.
     * @param rss Result.
     * @return Int, or -1 if none or on error.
     */
    public static int readFirstInt(ResultSetSource rss) {
        try {
            ResultSet rs = rss.queryResults();
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            // Any failure counts as no result.
            return -1;
        }
        return -1;
    }
}
