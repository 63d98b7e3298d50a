package com.welrelor.freedom.calendar.ical;

import static org.junit.Assert.assertEquals;

import com.welrelor.sql.ResultSetQuery;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Test;

/**
 * The count that DatabaseManager compares with the licensed number of accounts: the first
 * column of the first row, -1 when there is no row or the query fails.
 */
public class QueryUtilTest {

    private static ResultSetQuery query(final Connection c, final String sql) {
        return (ResultSetQuery) Proxy.newProxyInstance(ResultSetQuery.class.getClassLoader(),
                new Class[] { ResultSetQuery.class },
                (proxy, method, args) -> c.createStatement().executeQuery(sql));
    }

    @Test
    public void firstIntOfFirstRowElseMinusOne() throws Exception {
        Class.forName("org.hsqldb.jdbcDriver");
        try (Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:queryutil", "sa", "")) {
            Statement s = c.createStatement();
            s.execute("CREATE TABLE accounts (id INT)");
            s.execute("INSERT INTO accounts VALUES (7)");
            s.execute("INSERT INTO accounts VALUES (9)");
            assertEquals(2, QueryUtil.firstIntOrMinusOne(query(c, "SELECT COUNT(*) FROM accounts")));
            assertEquals(-1, QueryUtil.firstIntOrMinusOne(query(c, "SELECT id FROM accounts WHERE id > 100")));
            assertEquals(-1, QueryUtil.firstIntOrMinusOne(query(c, "SELECT id FROM no_such_table")));
        }
    }
}
