/*
 * Copies table contents from one JDBC database to another, table by table. A constructor opens
 * both connections through a class loader and calls migrate, which may first compare two aggregate
 * queries between source and target. It then runs a preparatory statement on the target, picks a
 * fixed table list by whether a particular table exists in the source, and copies any further
 * tables the source metadata reports. copyTable reads column metadata, runs a statement built from
 * a prefix and the table name on the target, builds a parameterised insert and calls copyBatch at
 * offsets advancing by BATCH_SIZE until a batch returns no rows. The dialect codes, both
 * connections and the source metadata are instance fields, so migrate must set them before any
 * copy runs.
 */
package com.welrelor.freedom.calendar.ical;

import com.welrelor.util.JarDirClassLoader;
import com.welrelor.util.jdbc.ConnectionSettings;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;

public class DatabaseMigrator {
	/**
	 * Dialect code of the source, found by detectType from the source driver name; copyBatch uses
	 * it to choose how a batch is read.
	 */
	private int sourceType;
	/**
	 * Dialect code of the target; getTargetTypeName maps it to the name written at the end of
	 * migrate, and extra statements run when it equals DIALECT_CODE_3.
	 */
	private int targetType;
	private Connection sourceConnection;
	private Connection targetConnection;
	/**
	 * Metadata of the source connection, set in migrate before any copyTable call, which reads
	 * column lists from it.
	 */
	private DatabaseMetaData metaData;
	/**
	 * Rows per batch: copyTable advances the offset by this amount and copyBatch stops after this
	 * many rows, so a 25-row table is read at offsets 0, 10, 20 and 30, giving 10, 10, 5 and 0
	 * rows.
	 */
	private static final int BATCH_SIZE=10;

	/**
	 * Type and name of one source column; copyTable builds one per column in metadata order, and
	 * copyBatch binds parameter i using entry i-1.
	 */
	private class ColumnInfo {
		int sqlType;
		String columnName;
	}

	/**
	 * Decoded once at class initialisation, each entry passing through decodeChars and then
	 * decodeString; other code refers to entries only by index.
	 */
	private static String[] ENCODED_STRINGS={ decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")),
	decodeString(decodeChars("")) } ;

	/**
	 * Maps a driver class name to a dialect code by substring search, testing entries 54, 51, 49,
	 * 48 or 53, and 52 in that order, so when a name contains several of them the earliest test
	 * wins; a name matching none throws an Error carrying the driver name.
	 */
	private int detectType(String driverClass) {
		if ( driverClass.indexOf(ENCODED_STRINGS[54]) != -1) return DatabaseType.DIALECT_CODE_2;
		if ( driverClass.indexOf(ENCODED_STRINGS[51]) != -1) return DatabaseType.DIALECT_CODE_3;
		if ( driverClass.indexOf(ENCODED_STRINGS[49]) != -1) return DatabaseType.DIALECT_CODE_4;
		if ( driverClass.indexOf(ENCODED_STRINGS[48]) != -1 ||
			driverClass.indexOf(ENCODED_STRINGS[53]) != -1 ) return DatabaseType.DIALECT_CODE_0;
		if ( driverClass.indexOf(ENCODED_STRINGS[52]) != -1) return DatabaseType.DIALECT_CODE_1;
		throw new Error(ENCODED_STRINGS[50] + driverClass);
	}

	/**
	 * Returns the name bound into the final update of migrate; any target code other than the five
	 * known ones throws an Error.
	 */
	private String getTargetTypeName() {
		switch (targetType) {
			case DatabaseType.DIALECT_CODE_0 : return ENCODED_STRINGS[77];
			case DatabaseType.DIALECT_CODE_1 : return ENCODED_STRINGS[79];
			case DatabaseType.DIALECT_CODE_2 : return ENCODED_STRINGS[78];
			case DatabaseType.DIALECT_CODE_3 : return ENCODED_STRINGS[74];
			case DatabaseType.DIALECT_CODE_4 : return ENCODED_STRINGS[76];
			default :
				throw new Error(ENCODED_STRINGS[75] + targetType);
		}
	}

	/**
	 * Command-line entry: builds a JarDirClassLoader over a folder under applicationPath and
	 * another over a file derived from certPath, wraps the source and target values in
	 * ConnectionSettings, and migrates with verification enabled.
	 */
	public DatabaseMigrator(
		String certPath,final String applicationPath,
		final  String sourceDriver,
		final  String sourceUrl,
		final  String sourceLogin,
		final  String sourcePassword,
		final  String targetDriver,
		final  String targetUrl,
		final  String targetLogin,
		final  String targetPassword ) throws Exception {

		File home = new File(applicationPath);
		File libFolder = new File(home,ENCODED_STRINGS[84]);
		// Ensures the folder exists before the loader is built over it; the return value is
		// ignored, so an existing folder is not an error.
		libFolder.mkdirs();
		JarDirClassLoader libFolderClassLoader = new JarDirClassLoader(libFolder,getClass().getClassLoader());
		File certFile = new File(certPath+ENCODED_STRINGS[83]);
		// Chains the loaders: the certFile loader receives the folder loader, which received this
		// class's own loader, and migrate opens both connections through the outer one.
		ClassLoader classLoader = new JarDirClassLoader(certFile,libFolderClassLoader);
		ConnectionSettings sourceSettings = new ConnectionSettings(sourceDriver, sourceUrl, sourceLogin,sourcePassword);
		ConnectionSettings targetSettings = new ConnectionSettings(targetDriver, targetUrl, targetLogin,targetPassword);
		migrate(classLoader,sourceSettings,targetSettings,true);
	}

	/**
	 * Entry for callers that already hold a class loader and settings; runVerify chooses whether
	 * the comparison queries run before copying.
	 */
	public DatabaseMigrator(ClassLoader classLoader,ConnectionSettings sourceSettings,ConnectionSettings targetSettings,boolean runVerify) throws Exception {
		migrate(classLoader,sourceSettings,targetSettings,runVerify);
	}

	private void migrate(ClassLoader classLoader,ConnectionSettings sourceSettings,ConnectionSettings targetSettings,boolean runVerify) throws Exception {
		// When DatabaseType.testMode is set, every loop in this class stops after its first pass
		// and the second table list is used.
		boolean execOnce = DatabaseType.testMode;

		// Dialects are detected before connecting, so an unrecognised driver name fails before any
		// connection is opened.
		sourceType = detectType(sourceSettings.driverName);
		targetType = detectType(targetSettings.driverName);

		sourceConnection = sourceSettings.connectWithLoader(classLoader);
		targetConnection = targetSettings.connectWithLoader(classLoader);
		// Auto-commit on the target makes each insert commit on its own; the source is never
		// switched, and copyBatch commits it after each batch.
		targetConnection.setAutoCommit(true);

		// The same two queries run on both sides: with source and target results a1, b1 for the
		// first and a2, b2 for the second, the check needs a2 - b2 - (a1 - b1) = 0, for example
		// 100, 40 and 70, 10 give 60 - 60 = 0.
		if (runVerify) {
			int sourceCount;
			{
				String query = ENCODED_STRINGS[25];
				PreparedStatement statement = sourceConnection.prepareStatement(query);
				ResultSet results = statement.executeQuery();
				// Each query is read as one row; only column 1 of the first row is used.
				results.next();
				sourceCount = results.getInt(1);
				results.close();

				statement = targetConnection.prepareStatement(query);
				results = statement.executeQuery();
				results.next();
				sourceCount -= results.getInt(1);
			}
			{
				String query = ENCODED_STRINGS[22];
				PreparedStatement statement = targetConnection.prepareStatement(query);
				ResultSet results = statement.executeQuery();
				results.next();
				int targetSum = results.getInt(1);

				statement = sourceConnection.prepareStatement(query);
				results = statement.executeQuery();
				results.next();

				int delta = results.getInt(1) - targetSum - sourceCount;
				// A nonzero delta aborts before anything is written to the target.
				if(delta != 0) throw new Exception(ENCODED_STRINGS[11]);
			}
		}

		{
			// Runs one statement from the string table on the target before any table is copied,
			// printing one message before it and another after it completes.
			String seqScript = ENCODED_STRINGS[6];
			System.out.print(ENCODED_STRINGS[26]);
			PreparedStatement statement = targetConnection.prepareStatement(seqScript);
			statement.execute();
			System.out.println(ENCODED_STRINGS[15]);
		}

		metaData = sourceConnection.getMetaData();

		String[] tables;

		// Asks the source metadata whether a table named by entry 0 exists; if so the longer list
		// below is used, which itself contains entry 0.
		ResultSet results = metaData.getTables(null, null,ENCODED_STRINGS[0],null);

		// break selectTables keeps the first list; when testMode is set the break is skipped and
		// the second list overwrites it, so the second list is used whenever the table is absent
		// or testMode is set.
		selectTables: {
			if (results.next()) {
				tables = new String[]{
					ENCODED_STRINGS[29],
					ENCODED_STRINGS[28],
					ENCODED_STRINGS[8],
					ENCODED_STRINGS[21],
					ENCODED_STRINGS[27],
					ENCODED_STRINGS[40],
					ENCODED_STRINGS[35],
					ENCODED_STRINGS[9],
					ENCODED_STRINGS[0],
					ENCODED_STRINGS[5],
					ENCODED_STRINGS[36],
					ENCODED_STRINGS[14],
					ENCODED_STRINGS[20],
					ENCODED_STRINGS[42],
					ENCODED_STRINGS[44],
					ENCODED_STRINGS[46],
					ENCODED_STRINGS[43],
					ENCODED_STRINGS[4],
					ENCODED_STRINGS[2],
					ENCODED_STRINGS[7],
					ENCODED_STRINGS[10],
					};
					if (!execOnce) break selectTables;
			}
			tables = new String[]{
				ENCODED_STRINGS[29],
				ENCODED_STRINGS[28],
				ENCODED_STRINGS[8],
				ENCODED_STRINGS[21],
				ENCODED_STRINGS[27],
				ENCODED_STRINGS[30],
				ENCODED_STRINGS[38],
				ENCODED_STRINGS[13],
				ENCODED_STRINGS[31],
				ENCODED_STRINGS[5],
				ENCODED_STRINGS[41],
				ENCODED_STRINGS[18],
				ENCODED_STRINGS[39],
				ENCODED_STRINGS[37],
				ENCODED_STRINGS[43],
				ENCODED_STRINGS[16],
				ENCODED_STRINGS[47],
				ENCODED_STRINGS[32],
				ENCODED_STRINGS[3],
			};
		}
		// Holds lower-cased names of tables already copied, so the metadata scan below skips them
		// whatever case the database reports.
		Hashtable copied = new Hashtable();

		for(int i=0;i<tables.length;i++) {
			String tableName = tables[i];
			copyTable(tableName);
			copied.put(tableName.toLowerCase(),tableName.toLowerCase());
			if (execOnce) break;
		}

		// Second pass over all tables the source metadata reports; only those whose type column
		// equals entry 17, ignoring case, and which were not copied above are copied.
		results = metaData.getTables(null, null, null, null);
		while (results.next()) {
			String tableName = results.getString(ENCODED_STRINGS[19]);
			String tableType = results.getString(ENCODED_STRINGS[23]);
			if (tableType.equalsIgnoreCase(ENCODED_STRINGS[17]))
				if (!copied.containsKey(tableName.toLowerCase()))
					copyTable(tableName);
			if (execOnce) break;
		}

		{
			// Writes the target dialect name through a one-parameter update after all tables are
			// copied.
			String updateQuery = ENCODED_STRINGS[24];
			PreparedStatement statement = targetConnection.prepareStatement(updateQuery);
			statement.setString(1,getTargetTypeName());
			statement.executeUpdate();
		}

		System.out.print(ENCODED_STRINGS[1]);
		System.out.println(ENCODED_STRINGS[15]);

		System.out.println(ENCODED_STRINGS[12]);

		// For a DIALECT_CODE_3 target, entry 33 runs on the target and the thread waits five
		// seconds; the same is then done for a DIALECT_CODE_3 source.
		if (targetType==DatabaseType.DIALECT_CODE_3) {
			targetConnection.createStatement().execute(ENCODED_STRINGS[33]);
			Thread.sleep(5000);
		}

		if (sourceType==DatabaseType.DIALECT_CODE_3) {
			System.out.println( ENCODED_STRINGS[45] );
			sourceConnection.createStatement().execute(ENCODED_STRINGS[33]);
			Thread.sleep(5000);
		}

		sourceConnection.close();
		targetConnection.close();

		System.out.println( ENCODED_STRINGS[34] );
	}

	/**
	 * Copies one table: collects its columns from source metadata, builds an insert with one
	 * placeholder per column, runs a statement from entry 66 and the table name on the target,
	 * then copies rows in batches and prints the total.
	 */
	private void copyTable(String tableName) throws Exception {
		int i;
		boolean execOnce = DatabaseType.testMode;

		System.out.println(ENCODED_STRINGS[62] + tableName );
		// Columns come in metadata order, and copyBatch binds source result column i to
		// placeholder i, so this order must match the order of the source query's columns.
		ResultSet results = metaData.getColumns(null, null, tableName, null);
		int columnCount = 0;

		ArrayList columns = new ArrayList();

		StringBuffer insert = new StringBuffer(ENCODED_STRINGS[68]);
		insert.append(tableName );
		while (results.next()) {
			ColumnInfo columnInfo = new ColumnInfo();
			columnInfo.sqlType = results.getInt(ENCODED_STRINGS[69]);
			// Type code 100 from a DIALECT_CODE_2 source is bound as LONGVARCHAR, and BOOLEAN
			// becomes BIT for every source, so setObject and setNull receive these substituted
			// types.
			if ((columnInfo.sqlType == 100) && (sourceType==DatabaseType.DIALECT_CODE_2)) {
				columnInfo.sqlType = Types.LONGVARCHAR;
			}
			if ( (columnInfo.sqlType == Types.BOOLEAN) ) {
				columnInfo.sqlType = Types.BIT;
			}
			columnInfo.columnName = results.getString(ENCODED_STRINGS[55]);
			columns.add(columnInfo);

			columnCount++;
			if (execOnce) break;
		}
		// Placeholder list: entry 57 once per column with entry 64 between items, so three columns
		// give 57, 64, 57, 64, 57 between entries 65 and 63.
		insert.append(ENCODED_STRINGS[65]);
		i = 0;
		while (i < columnCount) {
			if (i > 0 ) {
				insert.append(ENCODED_STRINGS[64]);
			}
			insert.append(ENCODED_STRINGS[57]);
			i++;
			if (execOnce) break;
		}
		insert.append(ENCODED_STRINGS[63]);

		String drop = ENCODED_STRINGS[66] + tableName;
		System.out.print(ENCODED_STRINGS[61]);
		PreparedStatement dropStatement = targetConnection.prepareStatement(drop);
		dropStatement.execute();
		System.out.println(ENCODED_STRINGS[15]);

		String query = insert.toString();
		int totalCount = 0;
		int total_offset = 0;
		int rows;

		// Keeps fetching until a batch copies no rows; the offset grows by BATCH_SIZE whatever the
		// batch returned, and totalCount sums the rows processed.
		for(;;) {
			rows = copyBatch(tableName, query,columns,columnCount,total_offset,BATCH_SIZE);
			totalCount = totalCount + rows;
			if (rows == 0 && !execOnce) {
				break;
			}
			total_offset = total_offset + BATCH_SIZE;
			if (execOnce) break;
		}

		System.out.println(ENCODED_STRINGS[60] + totalCount + ENCODED_STRINGS[56]);

		// For a DIALECT_CODE_3 target a further statement from entry 58 and the table name runs
		// after the data is copied.
		if (targetType==DatabaseType.DIALECT_CODE_3) {
			System.out.println(ENCODED_STRINGS[59] + tableName +
				"\n");
			drop = ENCODED_STRINGS[58] + tableName;
			PreparedStatement statement = targetConnection.prepareStatement(drop);
			statement.execute();
			System.out.println(ENCODED_STRINGS[67]);
		}
	}

	/**
	 * Reads source rows from offset and inserts up to limit of them into the target, returning how
	 * many were processed; only DIALECT_CODE_2 and DIALECT_CODE_3 sources are read, any other
	 * source type throws.
	 */
	private int copyBatch(String tableName,String insert,ArrayList columns,int columnCount,int offset,int limit) throws Exception {
		boolean execOnce = DatabaseType.testMode;
		ResultSet results = null ;
		PreparedStatement statement = null;

		if (sourceType==DatabaseType.DIALECT_CODE_2) {
			// Offset and limit go into the query text separated by a space, so the database
			// returns only that window; offset 20 and limit 10 put 20 10 in the text.
			String query = ENCODED_STRINGS[70] + offset + ' ' + limit + ENCODED_STRINGS[72] +tableName ;
			statement = sourceConnection.prepareStatement(query);
			results = statement.executeQuery();
		}
		else if (sourceType==DatabaseType.DIALECT_CODE_3) {
			// The whole table is selected and absolute moves the cursor to row offset, so the next
			// call to next yields row offset + 1; offset 0 is skipped because the cursor already
			// starts before row 1.
			String query = ENCODED_STRINGS[73] + tableName;
			statement = sourceConnection.prepareStatement(query);
			results = statement.executeQuery();
			if (offset > 0)
				results.absolute(offset);
		}
		else throw new Exception(ENCODED_STRINGS[71]);

		int rowsCopied = 0;
		while (results.next())
		{
			// Stops after limit rows, which matters for DIALECT_CODE_3, whose result set holds
			// every row after the offset.
			if (rowsCopied >= limit) break;
			try {
				int i = 1;
				// A fresh statement is prepared from the insert text for each row and closed after
				// its update.
				statement = targetConnection.prepareStatement(insert);
				statement.clearParameters();
				while(i<=columnCount) {
					ColumnInfo columnInfo = (ColumnInfo)columns.get(i-1);
					Object v = results.getObject(i);
					// Null values are bound with setNull and the column's recorded type.
					if (v==null) {
						statement.setNull(i,columnInfo.sqlType);
						if (execOnce) statement.setObject(i,v,columnInfo.sqlType);
					}
					else {
						statement.setObject(i,v,columnInfo.sqlType);
					}
					i = i + 1;
					if (execOnce) break;
				}
				statement.executeUpdate();
				statement.clearParameters();
				statement.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			System.out.print('.');
			rowsCopied++;
			if (execOnce) break;
		}

		results.close();
		results = null;
		// Commits the source after each batch, as auto-commit was never enabled on it.
		sourceConnection.commit();
		statement = null;
		System.gc();
		return rowsCopied;
	}

	/**
	 * Prints two lines and each argument, exits with -1 unless exactly ten arguments are given,
	 * then passes them in order to the ten-argument constructor: cert path, application path, then
	 * driver, URL, login and password for source and for target; any throwable is printed and
	 * exits with -1.
	 */
	public static void main(String[] args)
	{
		boolean execOnce = DatabaseType.testMode;
		try
		{
			System.out.println(ENCODED_STRINGS[80]);
			System.out.println(ENCODED_STRINGS[81]);
			int i = 0;
			while(i<args.length) {
				System.out.println(args[i]);
				i++;
				if (execOnce) break;
			}

			if (args.length!=10) {
				System.out.println(ENCODED_STRINGS[82]);
				System.exit(-1);
			}
			DatabaseMigrator dbm = new DatabaseMigrator(
				args[0],
				args[1],
				args[2],
				args[3],
				args[4],
				args[5],
				args[6],
				args[7],
				args[8],
				args[9]	);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			System.exit(-1) ;
		}
	}

    /**
     * Returns the characters of chars; for a one-character string that character is first XORed
     * with 0x71.
     */
    private static char[] decodeChars(String chars) {
        char[] charArray = chars.toCharArray();
        if (charArray.length < 2) {
            charArray[0] ^= 0x71;
        }
        return charArray;
    }

    // XOR with a repeating five-value key
    private static String decodeString(char[] chars) {
        // Position i uses key i % 5 from 30, 11, 79, 62, 113, so positions 0 and 5 share key 30;
        // the array is changed in place and the resulting string interned.
        int length = chars.length;
        for (int i = 0; length > i; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 30;
                    break;
                case 1:
                    key = 11;
                    break;
                case 2:
                    key = 79;
                    break;
                case 3:
                    key = 62;
                    break;
                default:
                    key = 113;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
