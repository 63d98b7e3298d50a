/*
 * Groups a table's SQL statements, column descriptions and two table-level properties.
 */
package com.welrelor.db;

public class TableMetadata
{
  // Table properties
  String insertSql;
  String deleteSql;
  String selectSql;
  String updateSql;
  int    count;
  boolean nullable;
  ColumnInfo[] columns;
}
