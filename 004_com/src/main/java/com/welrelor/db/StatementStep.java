/*
 * Wraps a prepared statement that runs as soon as the step is constructed. Its save and persist
 * methods do nothing, so persisting the step later never runs the statement again.
 */
package com.welrelor.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class StatementStep implements Persistable {

    public StatementStep(PreparedStatement stmt)
        throws SQLException {
        statement = stmt;
        // Any SQLException from the update propagates out of the constructor, so no step is
        // created.
        statement.executeUpdate();
    }

    public StatementStep(PreparedStatement stmt, String source, int index)
        throws SQLException {
        // The statement has already run by the time the label and index are stored.
        this(stmt);
        label = source;
        this.index = index;
    }

    public void save() throws Exception {
    }

    public void persist(Connection con)
        throws Exception {
    }

    private PreparedStatement statement;

    private String label;

    private int index;
}
