package com.welrelor.persistency;

/**
 * Holds information about the underlying SQL table.
 */
public class TableInfo {
	/**
	 * fieldNames[0] is ID and fieldCount is its length. The four SQL strings are built from them
	 * together.
	 */
	String [] fieldNames;
	int fieldCount;
	String selectSql;
	String deleteSql;
	String updateSql;
	String insertSql;
}
