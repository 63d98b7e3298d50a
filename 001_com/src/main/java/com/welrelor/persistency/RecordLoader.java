/*
 * Loads PolymorphicRecord instances by ID. It first asks the session, which hands back a held
 * object or null, and only on a miss builds one from SQL. Rows must hold the ID in column 1 and
 * the type in column 2. createInstance turns that type into the right subclass before its fields
 * are read. A held object marked deleted raises ObjectNotFoundException with its flag set.
 */
package com.welrelor.persistency;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public abstract class RecordLoader {
  private String selectQuery;

  public abstract String getTableName();

  public abstract PolymorphicRecord createInstance(int type) throws Exception;

  private void buildLoadQuery() {
    selectQuery = "select * from " + getTableName() + " where ID= ?";
  }

  protected abstract Connection getConnection() throws Exception;

  protected abstract RecordStore getSession() throws Exception;

  public PolymorphicRecord loadFromRowTyped(ResultSet rset, int type)
      throws Exception {
    long id = rset.getLong(1);
    PolymorphicRecord obj;
    obj = (PolymorphicRecord) getSession().load(id);
    if (obj == null) {
      int objType = rset.getInt(2);
      // The row's type must equal the caller's expected type before any instance is made.
      if (type != objType)
        throw new Exception("Unexpected type in recordset: expected " + type
            + ", found " + objType);
      obj = createInstance(type);
      getConnection();

      obj.readSubtypeFields(new ResultSetReader(rset, id, type));
    } else {
      if (obj.isDeleted()) {
        throw new ObjectNotFoundException(getTableName(), id, true);
      }
    }
    return obj;
  }

  public PolymorphicRecord loadFromRow(ResultSet rset) throws Exception {
    long id = rset.getLong(1);

    PolymorphicRecord obj;
    obj = (PolymorphicRecord) getSession().load(id);
    if (obj == null) {
      obj = createInstance(rset.getInt(2));
      Connection conn = getConnection();
      obj.loadFromResultSet(conn, rset);
    } else {
      if (obj.isDeleted()) {
        throw new ObjectNotFoundException(getTableName(), id, true);
      }
    }
    return obj;
  }

  public PolymorphicRecord loadById(long id) throws Exception {
    Connection conn = this.getConnection();
    PolymorphicRecord obj;
    obj = (PolymorphicRecord) getSession().load(id);
    if (obj == null) {
      // The query is built once, on first use, from getTableName().
      if (selectQuery == null)
        buildLoadQuery();
      PreparedStatement pstm = conn.prepareStatement(selectQuery);
      pstm.setLong(1, id);
      ResultSet rs = pstm.executeQuery();
      if (rs.next()) {
        obj = createInstance(rs.getInt(2));
        obj.loadFromResultSet(conn, rs);
      } else
        throw new ObjectNotFoundException(getTableName(), id);
    } else {
      if (obj.isDeleted()) {
        throw new ObjectNotFoundException(getTableName(), id, true);
      }
    }
    return obj;
  }
}
