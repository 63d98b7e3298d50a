/*
 * Holds the cached SQL text and column list for one record type, which EntityRecord fills once.
 */
package com.welrelor.data;

public class QueryInfo {
   String insertSql;
   String updateSql;
   String deleteSql;
   String loadSql;
   int columnCount;
   boolean partialUpdate;
   Column[] columns;
}
