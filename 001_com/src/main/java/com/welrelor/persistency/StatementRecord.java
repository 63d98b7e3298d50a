/*
 * Wraps a prepared statement as a Persistable and runs its update at construction, so the work is
 * done before any save. The save and syncState methods do nothing; the three-argument constructor
 * also records a table name and type.
 */
package com.welrelor.persistency;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class StatementRecord implements Persistable {
  private java.sql.PreparedStatement statement;
  private String tableName;
  private int type;

  public StatementRecord(PreparedStatement pstm, String tableName, int type)
      throws SQLException {
    this(pstm);

    this.tableName = tableName;
    this.type = type;
  }

  public StatementRecord(PreparedStatement statement) throws SQLException {
    this.statement = statement;
    statement.executeUpdate();
  }

  //
  // PERSISTABLE INTERFACE
  //

  public void save(Connection conn) throws Exception {
  }

  public void syncState() throws Exception {
  }
}
