package com.welrelor.db.query;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * The 004 query layer's prepared update and query: parameters bound by index and one after the
 * other, the update's row count, and the query's first column.
 */
public class PreparedStatementsTest {

    @Test
    public void updateAndQueryBindTheirParameters() throws Exception {
        Class.forName("org.hsqldb.jdbcDriver");
        Connection con = DriverManager.getConnection("jdbc:hsqldb:mem:preparedstatements", "sa", "");
        try {
            con.createStatement().execute("CREATE TABLE item (id BIGINT, name VARCHAR(20), seen TIMESTAMP)");
            UpdateDescription insert = new UpdateDescription(
                    con.prepareStatement("INSERT INTO item VALUES (?, ?, ?)"));
            insert.addLong(7L);
            insert.setString("seven");
            insert.setTimestamp(3, 1000L);
            assertEquals(1, insert.executeUpdate());

            SimpleQueryExecutor count = new SimpleQueryExecutor(
                    con.prepareStatement("SELECT COUNT(*) FROM item WHERE id = ? AND name = ?"));
            count.bind(1, 7L);
            count.bind(2, "seven");
            assertEquals(1, count.count());

            SimpleQueryExecutor seen = new SimpleQueryExecutor(con.prepareStatement("SELECT seen FROM item"));
            ResultSet rs = seen.executeQuery();
            rs.next();
            assertEquals(1000L, rs.getTimestamp(1).getTime());
        } finally {
            con.createStatement().execute("SHUTDOWN");
            con.close();
        }
    }
}
