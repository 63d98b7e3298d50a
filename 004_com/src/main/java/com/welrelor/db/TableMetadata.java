package com.welrelor.db;

public class TableMetadata
{
  // Table properties
  String name;
  String table;
  String alias;
  String type;
  int    count;
  boolean nullable;
  ColumnInfo[] columns;
}
