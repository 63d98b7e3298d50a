/*
 * Runs a query and returns the first column of its first row as an int. No rows and any exception
 * both give -1.
 */
package com.welrelor.freedom.calendar.ical;

import com.welrelor.sql.ResultSetQuery;

import java.sql.ResultSet;

public class QueryUtil {
    public static int firstIntOrMinusOne(ResultSetQuery query) {
        try {
            ResultSet results = query.executeQuery2();
            // An empty result gives -1, which cannot be told apart from a stored -1.
            if (!results.next()) return -1;
            return results.getInt(1);
        }
        catch (Exception ex) {
            return -1;
        }
    }
    
}
