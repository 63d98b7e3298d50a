/*
 * Persists an object split across two tables. The base row is handled by the superclass and also
 * holds an integer TYPE column; the subtype row lives in getTableName2() and is keyed by the same
 * ID. Each load, insert and update runs the superclass step first and then the matching subtype
 * statement, while delete runs the subtype step first. The subtype SQL is built once per TableInfo
 * from the declared field names and cached in it. Direct create is refused, so instances come
 * through RecordLoader, which picks the subclass from the TYPE column.
 */
package com.welrelor.persistency;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.welrelor.persistency.lists.StringList;
import com.welrelor.util.ChainedException;

public abstract class PolymorphicRecord extends SqlPersistentObject {
  protected abstract int getType();

  public abstract String getTableName2();

  protected abstract TableInfo getMetadata();

  protected boolean needsSubtypeLoad() {
    return false;
  }

  protected void declareIdField(FieldNameVisitor visitor) {
    visitor.addFieldName("ID");
  }

  /**
   * Reads one long and fails unless it equals getId(), so a subtype row is never taken for the
   * wrong object.
   */
  protected void checkIdMatches(PersistentReader reader) throws Exception {
    long id = reader.readLong();
    if (id != getId()) {
      throw new Exception("The ID read from the table "
          + getTableName2()
          + " does not match with the ID read from the table " + getTableName()
          + " (some problems with the query....)");
    }
  }

  protected void writeExtraFields(PersistentWriter writer) throws Exception {
  }

  //
  // PLAIN LOADING
  //

  protected void collectFieldNames(FieldNameVisitor visitor) {
    super.collectFieldNames(visitor);
    // TYPE is declared after the superclass fields, the same place readFields reads it and
    // writeFields writes it.
    visitor.addFieldName("TYPE");
  }

  protected void readFields(PersistentReader reader) throws Exception {
    super.readFields(reader);
    // The stored TYPE must equal getType(): a row of type 3 read into a subclass returning 2
    // throws rather than load fields of the wrong shape.
    int readType = reader.readInt();
    int expectedType = getType();
    if (readType != expectedType) {
      throw new Exception("The type returned by " + getClass().getName()
          + ".getPolymorphicType() [" + expectedType + "]\n"
          + "is different from the type loaded from the table " + getTableName()
          + " (ID=" + getId() + ") [type=" + readType + "].\n"
          + "Very likely this is due to a miscrepancy between getPolymorphicType() and the PolymorphicLoader used.");

    }
  }

  protected void writeFields(PersistentWriter writer) throws Exception {
    super.writeFields(writer);
    writer.writeInt(getType());
  }

  //
  // SQL MEMENTO
  //

  /**
   * Deletes the row from the polymorphic table, then the base row.
   */
  protected void deleteRow(Connection conn) throws Exception {
    // The subtype row is deleted only when needsSubtypeLoad() is overridden to true, and always
    // before the base row; with no metadata only the base row goes.
    if (needsSubtypeLoad()) {
      TableInfo metaData = ensureMetadata();
      if (metaData != null) {
        try {
          PreparedStatement pstm = conn.prepareStatement(metaData.deleteSql);
          pstm.setLong(1, getId());
          pstm.executeUpdate();
        } catch (SQLException e) {
          throw new ChainedException(metaData.deleteSql, e);
        }
      }
    }
    super.deleteRow(conn);
  }

  private void readSubtypeRow(ResultSet rs) throws Exception {
    ResultSetReader reader = new ResultSetReader(rs, 1);
    checkIdMatches(reader);

    // The reader starts at column 1, so afterwards it must stand at fieldCount + 1; with the
    // single field ID that is column 2.
    if (reader.getColumnIndex() != ensureMetadata().fieldCount + 1)
      throw new Exception(
          "The number of fields read by readPolymorphic() does not match the length of the getPolymorphicFieldNames() array\n"
              + "Make sure you call super.readPolymorphic(reader)");
  }

  void readSubtypeFields(PersistentReader reader) throws Exception {
    // Reads the base fields from column 1 onward; the subtype columns start wherever that leaves
    // the reader, as in a row that joins both tables.
    super.readRecord(reader, 1);
    int start = reader.getColumnIndex();
    checkIdMatches(reader);
    if (reader.getColumnIndex() != ensureMetadata().fieldCount + start)
      throw new Exception(
          "The number of fields read by readPolymorphic() does not match the length of the getPolymorphicFieldNames() array\n"
              + "Make sure you call super.readPolymorphic(reader)");
  }

  void loadFromResultSet(Connection conn, ResultSet rs)
      throws Exception {
    // The base columns come from the given row; the subtype row is then fetched by a separate
    // query on the ID just read.
    super.readRow(rs);
    loadSubtype(conn, getId());
  }

  public void create(Connection conn, long id) throws Exception {
    // Always fails, so an instance is only loaded once its concrete class has been picked by type.
    throw new Exception(
        "You can't load a polymorphic object directly. Use PolymorphicLoader instead.");
  }

  private void loadSubtype(Connection conn, long id) throws Exception {
    TableInfo metaData = ensureMetadata();
    if (metaData != null) {
      PreparedStatement pstm;
      pstm = conn.prepareStatement(metaData.selectSql);
      pstm.setLong(1, id);
      ResultSet rs = pstm.executeQuery();
      // A missing subtype row is an error, not an empty result.
      if (rs.next()) {
        // ResultSetReader reads starting from column 1:
        readSubtypeRow(rs);
      } else {
        throw new Exception("Row not found in table " + getTableName2()
            + ": ID=" + id);
      }
      rs.close();
    }
  }

  protected void loadRow(Connection conn, long id)
      throws Exception {
    super.loadRow(conn, id);
    loadSubtype(conn, id);
  }

  protected void updateRow(Connection conn) throws Exception {
    super.updateRow(conn);

    TableInfo metaData = ensureMetadata();
    if (metaData != null) {
      try {
        PreparedStatement pstm = conn.prepareStatement(metaData.updateSql);
        // Parameter order follows updateSql: the non-ID fields of the SET clause first, then ID
        // for the WHERE; with fields ID, NAME, AGE the writer ends at index 4, which is fieldCount
        // + 1.
        PreparedStatementWriter writer = new PreparedStatementWriter(pstm, 1);
        writeExtraFields(writer);
        writer.writeLong(getId());
        if (writer.nextIndex() != metaData.fieldCount + 1)
          throw new Exception(
              "The number of fields written by writePolymorphic() does not match the length of the getPolymorphicFieldNames() array\n"
                  + "Make sure you call super.writePolymorphic(writer)");

        pstm.executeUpdate();
      } catch (SQLException e) {
        throw new ChainedException(metaData.updateSql, e);
      }
    }
  }

  protected void insertRow(Connection conn) throws Exception {
    super.insertRow(conn);

    TableInfo metaData = ensureMetadata();
    if (metaData != null) {
      try {
        PreparedStatement pstm = conn.prepareStatement(metaData.insertSql);
        PreparedStatementWriter writer = new PreparedStatementWriter(pstm, 1);

        // The INSERT names no columns, so values go in declared order with ID first, and the
        // table's columns must follow that same order.
        writer.writeLong(getId());
        writeExtraFields(writer);

        if (writer.nextIndex() != metaData.fieldCount + 1)
          throw new Exception(
              "The number of fields written by writePolymorphic() does not match the length of the getPolymorphicFieldNames() array.\n"
                  + "Make sure you call super.writePolymorphic(writer)");

        pstm.executeUpdate();
      } catch (SQLException e) {
        throw new ChainedException(metaData.insertSql + "[ID=" + this.getId()
            + "][Thread=" + Thread.currentThread().getName() + ']', e);
      }
    }
  }

  //
  // SQL META-DATA
  //

  private static String[] emptyFieldNames = new String[0];

  /**
   * Holds only ID unless declareIdField is overridden to add names; this list's order fixes the
   * column order in every built statement.
   */
  private String[] getFieldNames2() {
    StringList names = new StringList();
    declareIdField(names);
    return (String[]) names.toArray(emptyFieldNames);
  }

  private void buildSelectQuery(TableInfo metaData) {
    metaData.selectSql = "SELECT * FROM " + getTableName2() + " WHERE ID= ?";
  }

  private void buildDeleteQuery(TableInfo metaData) {
    metaData.deleteSql = "DELETE FROM " + getTableName2() + " WHERE ID= ?";
  }

  private void buildUpdateQuery(TableInfo metaData) {
    StringBuffer sb = new StringBuffer();
    sb.append("UPDATE ");
    sb.append(getTableName2());
    sb.append(" SET ");
    // Note: I start from 1, because 0 is ID
    // and I don't want to update the key:
    for (int i = 1; i < metaData.fieldCount; i++) {
      // Joins the SET items with commas: fields ID, NAME, AGE give UPDATE T SET NAME= ? , AGE= ?
      // WHERE ID= ?.
      if (i != 1)
        sb.append(" , ");
      sb.append(metaData.fieldNames[i]);
      sb.append("= ?");
    }
    sb.append(" WHERE ID= ?");
    metaData.updateSql = sb.toString();
  }

  private void buildInsertQuery(TableInfo metaData) {
    StringBuffer sb = new StringBuffer();

    sb.append("INSERT INTO ");
    sb.append(getTableName2());
    sb.append(" VALUES (");

    // One placeholder per field, so three fields give VALUES (?,?,?).
    for (int i = 0; i < metaData.fieldCount; i++) {
      sb.append('?');
      if (i < metaData.fieldCount - 1)
        sb.append(',');
    }
    sb.append(')');
    metaData.insertSql = sb.toString();
  }

  private synchronized void initMetadata(TableInfo metaData) {
    metaData.fieldNames = getFieldNames2();
    metaData.fieldCount = metaData.fieldNames.length;
    buildInsertQuery(metaData);
    buildUpdateQuery(metaData);
    buildDeleteQuery(metaData);
    buildSelectQuery(metaData);
  }

  private TableInfo ensureMetadata() {
    TableInfo metaData = getMetadata();
    // With no TableInfo, callers skip every subtype statement and work on the base row alone.
    if (metaData == null)
      return null;
    synchronized (metaData) {
      // insertSql stays null until initMetadata runs, so it marks unbuilt metadata; locking the
      // shared TableInfo lets only one thread build it.
      if (metaData.insertSql == null)
        initMetadata(metaData);
    }
    return metaData;
  }
}
