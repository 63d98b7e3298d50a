/*
 * Wraps a PreparedStatement and runs it as an update when constructed, optionally noting a table
 * name and row count; its Persistent sync and save do nothing.
 */
package com.welrelor.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class UpdateStatement implements Persistent {

    public UpdateStatement(PreparedStatement stmt) throws SQLException {
        this.statement = stmt;
        // The update runs at once, so an SQLException comes out of the constructor.
        statement.executeUpdate();
    }

    public UpdateStatement(PreparedStatement stmt, String table, int rows) throws SQLException {
        this(stmt);
        this.tableChanged = table;
        this.rowsChanged = rows;
    }

    private PreparedStatement statement;
    private String tableChanged;
    private int rowsChanged;

    public void sync(Connection conn) throws Exception {
    }

    public void save() throws Exception {
    }
}
