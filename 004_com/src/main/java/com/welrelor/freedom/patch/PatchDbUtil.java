/*
 * Builds SQL statements for schema patches by joining entries of a static string table with the
 * table, column and index names that callers pass in, and runs each statement through execute.
 * Many operations branch on DatabaseDialect.getDialectCode(). For code 4, several column drops or
 * index additions are merged into one statement; other codes issue one statement per item through
 * dropColumn or createIndex. Column and index descriptions arrive as TableColumnDefinition and
 * TableIndexDefinition objects, and columnSpec renders a column for create and alter statements.
 * Arguments are inserted verbatim, so they must already be valid SQL identifiers or fragments.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.freedom.contactimport.DatabaseDialect;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class PatchDbUtil {

   // When set, the loops below stop after their first pass and the dialect switches fall through.
   public static boolean stopEarly;

   /**
    * Fragments are picked by position, so reordering or removing an entry changes the SQL that
    * every builder below emits.
    */
   private static String[] encodedStrings;

   static {
      // Filled once during class initialisation, before any static method can run; each entry is
      // interned.
      encodedStrings = new String []{
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars(""))};
   }

   /**
    * Every builder in this class sends its finished SQL through this method, and any exception
    * from the update reaches the caller unchanged.
    */
   public static void execute(String sql) throws Exception {
   	new SimpleUpdate(sql).execute().getResult();
   }
   
   /**
    * Starts with entry 1 and the table name, the same opening the alter-style builders use, then
    * entry 36 and the caller's SQL.
    */
   public static void executeForTable(String tableName, String sql) throws Exception {
      execute(encodedStrings[1] + tableName + encodedStrings[36] + sql);
   }


   /**
    * Reads the table's schema text from column 2 of the first row of the entry-11 query and scans
    * it line by line. A line qualifies when it starts with entry 10 and contains the referenced
    * table and column in the entry 14/15/13 pattern. Both sides are upper-cased, so the match
    * ignores case, but the constraint name is cut from the original line and keeps its case. Every
    * qualifying line produces its own drop statement, so several matching constraints are all
    * dropped.
    */
   public static void dropConstraintFromSchema(String referencingTable, String referencedTable, String referencedColumn)
         throws Exception {
      boolean stop = PatchDbUtil.stopEarly;
      ResultSet rs =
            new SimpleQuery(encodedStrings[11] + referencingTable)
                  .execute().getResult();
      rs.next();
      String schema = rs.getString(2);
      BufferedReader br = new BufferedReader(new StringReader(schema));

      // The update clause changes nothing; the readLine call in the condition is what advances
      // through the text.
      for(String line = null; (line = br.readLine()) != null; line = line) {
         String orginalLine = line;
         line = line.trim().toUpperCase();
         if(line.startsWith(encodedStrings[10])
               && line.indexOf(encodedStrings[14] + referencedTable.toUpperCase()
                     + encodedStrings[15] + referencedColumn.toUpperCase() + encodedStrings[13]) != -1) {
            // the constraint name is the first backtick-quoted token on the line
            int bottick = orginalLine.indexOf(96);
            // Example: if the original line has backticks at indexes 14 and 19, substring(15, 19)
            // yields the four characters between them.
            String constraintName = orginalLine.substring(bottick + 1, orginalLine.indexOf(96, bottick + 1));
            SimpleUpdate up =
                  new SimpleUpdate(encodedStrings[1] + referencingTable
                        + encodedStrings[12] + constraintName);
            up.execute().getResult();
         }

         if(stop) {
            break;
         }
      }

   }

   /**
    * Does a case-insensitive linear search over getColumnNames, so it returns false when metadata
    * reports no columns for the table.
    */
   public static boolean columnExists(String tablename, String columnname) throws Exception {
   	boolean stop = PatchDbUtil.stopEarly;
   	Iterator i = getColumnNames(tablename).iterator();

      String columnName;
      while(i.hasNext()) {
         columnName = (String)i.next();
         if(columnName.equalsIgnoreCase(columnname)) {
            return true;
         }

         if(stop) {
            break;
         }
      }

      return false;
   }

   /**
    * DatabaseMetaData.getColumns treats the table name as a LIKE pattern with null catalog, schema
    * and column patterns. Columns of every schema whose table name matches are returned, and an
    * underscore in the name matches any character.
    */
   public static ArrayList getColumnNames(String tablename) throws Exception {
   	boolean stop = PatchDbUtil.stopEarly;
   	DatabaseMetaData meta = ConnectionManager.getEngineConnection().getMetaData();
      // Under dialect code 1 the name is lower-cased before the lookup.
      if(DatabaseDialect.getDialectCode() == 1)
         tablename = tablename.toLowerCase();

      ArrayList names = new ArrayList();
      ResultSet columns = meta.getColumns((String)null, (String)null, tablename, (String)null);

      while(columns.next()) {
         // The column label read from each metadata row is entry 25.
         names.add(columns.getString(encodedStrings[25]));
         if(stop) {
            break;
         }
      }

      columns.close();
   	return names;
   }

   /**
    * The constraint name is table, '_', referencedTable; for example, orders referencing customer
    * gives orders_customer. Two keys from one table to the same referenced table would therefore
    * get the same name.
    */
   public static void addForeignKeyConstraint(String table, String column, String referencedTable, String referencedColumn)
         throws Exception {
   	execute(encodedStrings[1] + table + encodedStrings[40] + table + '_' + referencedTable +
            encodedStrings[41] + column + encodedStrings[43] +
            referencedTable + encodedStrings[5] + referencedColumn + encodedStrings[42]);
   }

   public static void replaceForeignKey(String table, String column, String referencedTable, String referencedColumn)
         throws Exception {
   	// Only dialect code 4 drops the existing constraint first; other dialects just add the new
   	// one.
   	if(DatabaseDialect.getDialectCode() == 4) {
   		dropConstraint(table, column);
   	}

   	addForeignKeyConstraint(table, column, referencedTable, referencedColumn);
   }

   public static void dropConstraint(String table, String column) throws Exception {
   	// The dropped identifier is the table name joined directly to the upper-cased column, e.g.
   	// orders and cust_id give ordersCUST_ID.
   	execute(encodedStrings[39] + table +
            "" + column.toUpperCase() +
            encodedStrings[8] + table +
            encodedStrings[5] + column + "");
   }

   /** Drops the foreign key of a column (the form 003's patches call). */
   public static void dropForeignKey(String table, String column) throws Exception {
   	dropConstraint(table, column);
   }

   /** Creates a table with the given columns (003's patches call it). */
   public static void createTable(String table, TableColumnDefinition[] columns) throws Exception {
   	// Columns are separated by ", ", and each non-null column gets " NOT NULL". Auto-increment is
   	// not emitted here, and an empty array yields an empty parenthesised list.
   	StringBuffer create = new StringBuffer("CREATE TABLE " + table + " (");
      for(int i = 0; i < columns.length; ++i) {
         if(i > 0) {
         	create.append(", ");
         }
         create.append(columnSpec(columns[i]));
         if(columns[i].isNotNull()) {
         	create.append(" NOT NULL");
         }
      }
      create.append(')');
      execute(create.toString());
   }

   /** Sets a column to the given SQL expression in the rows that meet the condition (003's patches call it). */
   public static void updateColumn(String table, String column, String expression, String condition) throws Exception {
   	// The expression and condition are pasted in as raw SQL; the WHERE clause is always present.
   	execute("UPDATE " + table + " SET " + column + " = " + expression + " WHERE " + condition);
   }

   /** An index on one column of a table. */
   public static void createSingleColumnIndex(String tableName, String indexName, String column)
         throws Exception {
   	// Wraps the column in a one-element array and creates a non-unique index.
   	createIndex(tableName, indexName, new String[] {column});
   }

   public static void createIndex(String tableName, String indexName, String[] cols)
         throws Exception {
   	createIndex(tableName, indexName, cols, false);
   }

   public static void createIndex(String tableName, String indexName, String[] cols, boolean unique)
         throws Exception {
   	boolean stop = PatchDbUtil.stopEarly;
   	// Entry 6 is inserted only for unique indexes, between entry 7 and entry 9.
   	StringBuffer sql = new StringBuffer(encodedStrings[7]);
      if(unique) {
      	sql.append(encodedStrings[6]);
      }

      // The index identifier is the table joined to the upper-cased index name, e.g. orders and
      // idx1 give ordersIDX1; dropIndex and the dialect-4 builders use the same form.
      sql.append(encodedStrings[9] + tableName +
            "" + indexName.toUpperCase() +
            encodedStrings[8] + tableName +
            encodedStrings[5]);

      // Columns are comma-joined in array order; an empty array yields "()".
      for(int i = 0; i < cols.length; ++i) {
         if(i > 0) {
            sql.append(',');
         }

         sql.append(cols[i]);
         if(stop) {
            break;
         }
      }

      sql.append(')');
      execute(sql.toString());
   }

   public static void recreateIndexes(String tableName, String[] colsToDelete, TableIndexDefinition[] indexes)
         throws Exception {
   	boolean stop = PatchDbUtil.stopEarly;
   	// For dialect code 4, one statement drops every listed column (entry 2 each, separated by
   	// entry 0) and adds every index (entry 24). The drops come before the index additions.
   	if(DatabaseDialect.getDialectCode() == 4) {
         StringBuffer sql = new StringBuffer(encodedStrings[1] +
               tableName);

         for(int i = 0; i < colsToDelete.length; ++i) {
            if(i > 0) {
            	sql.append(encodedStrings[0]);
            }

            sql.append(encodedStrings[2] + colsToDelete[i]);
            if(stop) {
               break;
            }
         }

         for(int i = 0; i < indexes.length; ++i) {
         	// Unlike the column loop, each index is preceded by entry 0 even when no column clause
         	// comes before it.
         	sql.append(encodedStrings[0]);
         	TableIndexDefinition index = indexes[i];
         	sql.append(encodedStrings[24] + tableName + "" +
         			index.name.toUpperCase() + encodedStrings[5]);

            for(int z = 0; z < index.columns.length; ++z) {
               if(z > 0) {
               	sql.append(encodedStrings[0]);
               }

               sql.append(index.columns[z]);
               if(stop) {
                  break;
               }
            }

            sql.append(')');
            if(stop) {
               break;
            }
         }

         execute(sql.toString());
         // When stop is false the single merged statement is all that runs; when stop is set,
         // control falls through into the per-item loops below.
         if(!stop) {
            return;
         }
      }

      // For other dialects, columns are dropped one by one through dropColumn before the indexes
      // are created.
      for(int i = 0; i < colsToDelete.length; ++i) {
      	dropColumn(tableName, colsToDelete[i]);
         if(stop) {
            break;
         }
      }

      for(int i = 0; i < indexes.length; ++i) {
      	createIndex(tableName, indexes[i]);
         if(stop) {
            break;
         }
      }

   }

   public static void createIndex(String tableName, TableIndexDefinition index) throws Exception {
   	createIndex(tableName, index.name, index.columns);
   }

   public static void createIndexes(String tableName, TableIndexDefinition[] indexes)
         throws Exception {
   	boolean stop = PatchDbUtil.stopEarly;
   	// Dialect code 4 adds all indexes in one statement, with entry 0 only between indexes; other
   	// codes call createIndex once per index.
   	if(DatabaseDialect.getDialectCode() == 4) {
         StringBuffer sql = new StringBuffer(encodedStrings[1] +
               tableName);

         for(int z = 0; z < indexes.length; ++z) {
            if(z > 0) {
            	sql.append(encodedStrings[0]);
            }

            TableIndexDefinition index = indexes[z];
            sql.append(encodedStrings[24] + tableName + "" +
                  index.name.toUpperCase() + encodedStrings[5]);

            for(int i = 0; i < index.columns.length; ++i) {
               if(i > 0) {
               	sql.append(encodedStrings[0]);
               }

               sql.append(index.columns[i]);
               if(stop) {
                  break;
               }
            }

            sql.append(')');
            if(stop) {
               break;
            }
         }

         execute(sql.toString());
         if(!stop) {
            return;
         }
      }

      for(int i = 0; i < indexes.length; ++i) {
      	createIndex(tableName, indexes[i]);
         if(stop) {
            break;
         }
      }

   }

   public static void dropColumnsForDialect(String table, String[] columns)
         throws Exception {
   	boolean stop = PatchDbUtil.stopEarly;
   	// Dialect code 4 drops all columns in one statement joined by entry 0; other codes call
   	// dropColumn once per column.
   	if(DatabaseDialect.getDialectCode() == 4) {
         StringBuffer sql = new StringBuffer(encodedStrings[1] +
               table);

         for(int i = 0; i < columns.length; ++i) {
            if(i > 0) {
            	sql.append(encodedStrings[0]);
            }

            sql.append(encodedStrings[2] + columns[i]);
            if(stop) {
               break;
            }
         }

         execute(sql.toString());
         if(!stop) {
            return;
         }
      }

      for(int i = 0; i < columns.length; ++i) {
      	dropColumn(table, columns[i]);
         if(stop) {
            break;
         }
      }

   }

   /**
    * The labelled blocks pick the statement shape by jumping past the inner blocks. Code 0 runs
    * entry 38 + table + '.' + column; code 1 runs entry 38 + column; code 3 runs nothing; code 4
    * runs entry 38 + column + entry 8 + table. Any other code reaches the throw, whose message is
    * entry 37 followed by the code.
    */
   public static void dropColumn(String table, String column) throws Exception {
   	boolean stop = PatchDbUtil.stopEarly;
   	unsupported: {
   		skip: {
   			qualified: {
   				switch(DatabaseDialect.getDialectCode()) {
   				case 0:
   					break qualified;
   				case 1:
   					break;
   				case 3:
   					// dialect 3 drops nothing
   					break skip;
   				case 4:
   					execute(encodedStrings[38] + column
   							+ encodedStrings[8] + table);
   					if (stop) {
   						break;
   					}

   					return;
   				default:
   					break unsupported;
   				}

   				execute(encodedStrings[38] + column);
   				if (!stop) {
   					return;
   				}
   			}

   			execute(encodedStrings[38] + table + '.'
   					+ column);
   			if (!stop) {
   				return;
   			}
   		}

   		if (!stop) {
   			return;
   		}
   	}

   	throw new Exception(encodedStrings[37]
   			+ DatabaseDialect.getDialectCode());
   }

   public static void dropIndex(String tableName, String indexName) throws Exception {
   	// Passes entry 18 plus the table-and-upper-cased-name identifier as the column, so the index
   	// drop follows dropColumn's per-dialect shapes, and dialect code 3 drops nothing.
   	dropColumn(tableName, encodedStrings[18] + tableName +
         "" + indexName.toUpperCase());
   }

   /**
    * Loads every referencedKey value into a sorted long array, sized by the entry-35 count query.
    * It then scans tableName and collects the row identifier of each row whose key is absent from
    * the array. Each collected row is deleted by its own statement (entry 29, table, entry 33,
    * value). Keys are compared as long values, so only numeric keys work.
    */
   public static void deleteOrphanRows(String tableName, String key, String referencedTable, String referencedKey)
         throws Exception {
   	boolean stop = PatchDbUtil.stopEarly;
   	SimpleQuery count = new SimpleQuery(encodedStrings[35] + referencedTable);
      ResultSet rs = count.execute().getResult();
      rs.next();
      int size = rs.getInt(1);
      long[] keepKeys = new long[size];
      String sql = encodedStrings[32] + referencedKey + encodedStrings[31] + referencedTable;
      SimpleQuery select = new SimpleQuery(sql);
      rs = select.execute().getResult();

      int i;
      // If fewer rows arrive than were counted, the unfilled slots stay 0 and are sorted in, so a
      // child key of 0 then counts as present.
      for(i = 0; rs.next() && i <= size; ++i) {
         keepKeys[i] = rs.getLong(1);
         if(stop) {
            break;
         }
      }

      rs.close();
      // Sorting is required, because Arrays.binarySearch below only gives correct results on a
      // sorted array.
      Arrays.sort(keepKeys);
      ArrayList<Long> deleteKeys = new ArrayList<Long>();
      // Unless key equals entry 30 (ignoring case), entry 34 adds a second selected column, and
      // that column supplies the value used in the delete.
      select = new SimpleQuery
    		  (encodedStrings[32] + 
    			key + (key.equalsIgnoreCase(encodedStrings[30]) ? 
    			"" : encodedStrings[34]) + encodedStrings[31] + 
    			tableName);
      rs = select.execute().getResult();

      while(rs.next()) {
         // getLong returns 0 for SQL NULL, so a null key is found only when a 0 is in the array.
         boolean found = Arrays.binarySearch(keepKeys, rs.getLong(1)) >= 0;
         if(!found) {
            int pos = 1;
            if(!key.equalsIgnoreCase(encodedStrings[30])) {
               pos = 2;
            }

            deleteKeys.add(Long.valueOf(rs.getLong(pos)));
         }

         if(stop) {
            break;
         }
      }

      rs.close();
      Iterator it = deleteKeys.iterator();

      while(it.hasNext()) {
         sql = encodedStrings[29] + tableName + encodedStrings[33] + ((Long)it.next()).toString();
         execute(sql);
         if(stop) {
            break;
         }
      }

   }

   public static void addColumns(String table, TableColumnDefinition[] columns)
         throws Exception {
   	boolean stop = PatchDbUtil.stopEarly;
   	StringBuffer alter = new StringBuffer();
      // All columns go into one statement that opens with entry 48 and the table and ends with
      // ')', plus entry 45 under dialect code 4.
      alter.append(encodedStrings[48] + table +
            "");

      for(int i = 0; i < columns.length; ++i) {
         TableColumnDefinition col = columns[i];
         if(i > 0) {
         	alter.append(encodedStrings[46]);
         }

         alter.append(col.getName());
         alter.append(' ');
         alter.append(col.getType());
         // The length digits follow the type text directly; NO_LENGTH (-1) omits them.
         if(col.getLength() != -1) {
         	alter.append("" + col.getLength() +
                  "");
         }

         // a not-null column gets no auto-increment clause
         constraintsDone: {
            if(col.isNotNull()) {
            	alter.append(encodedStrings[44]);
               if(!stop) {
                  break constraintsDone;
               }
            }

            if(col.isAutoIncrement()) {
            	alter.append(encodedStrings[47]);
            }
         }

         if(stop) {
            break;
         }
      }

      alter.append(')');
      if(DatabaseDialect.getDialectCode() == 4) {
      	alter.append(encodedStrings[45]);
      }

      execute(alter.toString());
   }

   /**
    * Renders name, a space, the type and, unless the length is -1, the length digits. For example,
    * name title with length 80 gives "title " + type + "80". Nullability and auto-increment are
    * never included.
    */
   private static String columnSpec(TableColumnDefinition col) {
   	String str = col.getName() + ' ' + col.getType();
      if(col.getLength() != -1) {
      	str = str + "" + col.getLength() +
   				"";
      }

      return str;
   }

   /**
    * Issues one statement per column (entry 1, table, entry 22, columnSpec). The not-null and
    * auto-increment flags are ignored.
    */
   public static void modifyColumns(String table, TableColumnDefinition[] columns)
         throws Exception {
   	boolean stop = PatchDbUtil.stopEarly;
   	for(int i = 0; i < columns.length; ++i) {
         StringBuffer alter = new StringBuffer();
         alter.append(encodedStrings[1] + table);
         TableColumnDefinition col = columns[i];
         alter.append(encodedStrings[22]);
         alter.append(columnSpec(col));
         execute(alter.toString());
         if(stop) {
            break;
         }
      }

   }

   /**
    * Temporarily sets col.name to entry 19 so that the first statement renders that name, then
    * restores it; the remaining three statements use the original name. If the first execute
    * throws, the caller's object keeps the temporary name.
    */
   private static void migrateColumn(String table, TableColumnDefinition col) throws Exception {
   	String oldName = col.getName();
   	col.name = encodedStrings[19];
   	execute(encodedStrings[1] + table + encodedStrings[22] + 
   			columnSpec(col));
   	col.name = oldName;
   	execute(encodedStrings[23] + table + encodedStrings[21] + 
   			col.getName());
   	execute(encodedStrings[1] + table + encodedStrings[4] + 
   			col.getName());
   	execute(encodedStrings[1] + table + encodedStrings[20] + 
   			col.getName());
   }

   /**
    * Runs the same first three statements as migrateColumn, then re-adds the column under its
    * original spec. It then runs the entry-23 statement with entry 27/28 around the name and
    * finishes with the entry-26 statement, six statements in all in this fixed order.
    */
   private static void rebuildColumn(String table, TableColumnDefinition col) throws Exception {
   	String oldName = col.getName();
   	col.name = encodedStrings[19];
   	execute(encodedStrings[1] + table + encodedStrings[22] + 
   			columnSpec(col));
   	col.name = oldName;
   	execute(encodedStrings[23] + table + encodedStrings[21] + 
   			col.getName());
   	execute(encodedStrings[1] + table + encodedStrings[4] + 
   			col.getName());
   	execute(encodedStrings[1] + table + encodedStrings[22] + 
   			columnSpec(col));
   	execute(encodedStrings[23] + table + encodedStrings[27] + 
   			col.getName() + encodedStrings[28]);
   	execute(encodedStrings[1] + table + 
   			encodedStrings[26]);
   }

   /**
    * Handles each column in turn. Codes 0 and 3 rebuild the column, code 1 migrates it, and code 4
    * runs one statement (entry 1, table, entry 16, columnSpec). Any other code throws, with entry
    * 17 and the code, only after earlier columns in the array have already been altered.
    */
   public static void alterColumns(String table, TableColumnDefinition[] columns)
         throws Exception {
   	boolean stop = PatchDbUtil.stopEarly;
   	for(int i = 0; i < columns.length; ++i) {
         TableColumnDefinition col = columns[i];
         labelDone: {
            unsupported: {
               modify: {
                  switch(DatabaseDialect.getDialectCode()) {
                  case 0:
                  case 3:
                     rebuildColumn(table, col);
                     if (stop) {
                        break;
                     }

                     break labelDone;
                  case 1:
                     break;
                  case 4:
                     break modify;
                  default:
                     break unsupported;
                  }

                  migrateColumn(table, col);
                  if (!stop) {
                     break labelDone;
                  }
               }

               execute(encodedStrings[1] + table
                     + encodedStrings[16]
                     + columnSpec(col));
               if (!stop) {
                  break labelDone;
               }
            }

            throw new Exception(encodedStrings[17]
                  + DatabaseDialect.getDialectCode());
         }

         if(stop) {
            break;
         }
      }

   }

   /**
    * Ignores the dialect and issues one entry-1/entry-4 statement per column.
    */
   public static void dropColumns(String table, String[] dropCols)
         throws Exception {
   	boolean stop = PatchDbUtil.stopEarly;
   	for(int i = 0; i < dropCols.length; ++i) {
         execute(encodedStrings[1] + table + encodedStrings[4] + 
               dropCols[i]);
         if(stop) {
            break;
         }
      }

   }

   public static void dropTable(String table) throws Exception {
   	execute(encodedStrings[3] + table);
   }

   // decodes the XOR-encoded string table
   private static char[] toXorChars(String str) {
		// Only inputs shorter than two characters are changed, by XOR-ing their first character
		// with 84; longer inputs pass through unchanged.
		char[] ch = str.toCharArray();
		if (ch.length < 2) {
			ch[0] = (char) (ch[0] ^ 84);
		}

		return ch;
	}

	private static String decodeString(char[] ch) {
		for(int i = 0, len = ch.length; i < len; ++i) {
         // The key cycles with i % 5 through 26, 11, 83, 8 and 84; for example, position 7 uses
         // 83.
         ch[i] = (char)(ch[i] ^ (i % 5 == 0 ? 26 : (i % 5 == 1 ? 11 : (i % 5 == 2 ? 83 : (i % 5 == 3 ? 8 : 84)))));
      }

      return (new String(ch)).intern();
	}

}
