/*
 * Copies every row of a source database into a target database over JDBC, table by table, with
 * both connections opened through a given class loader. copyDatabase detects each side's dialect
 * from its driver class name and can first check that a pair of counts balances across the two
 * databases. It then copies a fixed list of tables in order, followed by every other source table
 * of a matching type. copyTable rebuilds the target table's rows via copyRows in batches of
 * BATCH_SIZE, and the run ends by writing the target's type label and closing both connections.
 */
package com.welrelor.freedom.contactimport;

import com.welrelor.util.DirectoryClassLoader;
import com.welrelor.util.db.ConnectionConfig;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;

public class DatabaseCopier {
    /**
     * Dialect codes from detectDialect, set at the start of copyDatabase; copyRows and the
     * end-of-run steps branch on them.
     */
    private int sourceType;
    private int targetType;
    /**
     * Opened in copyDatabase and shared by copyTable and copyRows until copyDatabase closes both;
     * metaData belongs to the source connection.
     */
    private Connection sourceConnection;
    private Connection targetConnection;
    private DatabaseMetaData metaData;
    /**
     * Rows requested per copyRows call, and the amount startingRow advances between calls in
     * copyTable.
     */
    private static final int BATCH_SIZE = 10;
    /**
     * Every SQL text, message, column label and driver marker below is read from this table by
     * index; each entry is built once at class load by passing a literal through prepareKeyChars
     * and then decrypt.
     */
    private static String[] encodedStrings = {
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),

            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),

            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),

            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),

            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),

            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),

            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),

            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),

            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars("")),
            decrypt(prepareKeyChars(""))
    };

    /**
     * Matches driver-name substrings in this fixed order and returns on the first hit, so a name
     * holding two markers gets the earlier dialect; markers 78 and 76 both map to DIALECT_FIRST,
     * and a name with no marker raises an Error carrying that name.
     */
    private int detectDialect(String driverClassName) {
        if (driverClassName.indexOf(encodedStrings[79]) != -1)
            return DatabaseDialect.DIALECT_THIRD;

        if (driverClassName.indexOf(encodedStrings[77]) != -1)
            return DatabaseDialect.DIALECT_FOURTH;

        if (driverClassName.indexOf(encodedStrings[81]) != -1)
            return DatabaseDialect.DIALECT_FIFTH;

        if (driverClassName.indexOf(encodedStrings[78]) != -1 ||
                driverClassName.indexOf(encodedStrings[76]) != -1)
            return DatabaseDialect.DIALECT_FIRST;

        if (driverClassName.indexOf(encodedStrings[80]) != -1)
            return DatabaseDialect.DIALECT_SECOND;

        throw new Error(encodedStrings[82] + driverClassName);
    }

    /**
     * Maps targetType to the label that copyDatabase stores in the target at the end of the run;
     * an unexpected code raises an Error.
     */
    private String getTargetTypeName() {
        switch (targetType) {
            case DatabaseDialect.DIALECT_FIRST:
                return encodedStrings[23];
            case DatabaseDialect.DIALECT_SECOND:
                return encodedStrings[26];
            case DatabaseDialect.DIALECT_THIRD:
                return encodedStrings[24];
            case DatabaseDialect.DIALECT_FOURTH:
                return encodedStrings[28];
            case DatabaseDialect.DIALECT_FIFTH:
                return encodedStrings[27];
            default:
                throw new Error(encodedStrings[25] + targetType);
        }
    }

    /**
     * Builds a two-level class loader chain for the drivers: a jars directory under the pool
     * directory whose parent is this class's loader, then a directory derived from gedFileName
     * whose parent is that pool loader; it always runs the count check.
     */
    public DatabaseCopier(String gedFileName, String poolDirName, String srcDriverName, String srcURL,
                          String srcUserName, String srcPassword, String targetDriverName, String targetURL,
                          String targetUserName, String targetPassword) throws Exception {
        File poolDir = new File(poolDirName);
        File jarsDir = new File(poolDir, encodedStrings[83]);

        // Creates the jars directory if absent so the loader has a directory to scan; the boolean
        // result is not checked.
        jarsDir.mkdirs();

        DirectoryClassLoader poolLoader = new DirectoryClassLoader(jarsDir, getClass().getClassLoader());
        File sourceDir = new File(gedFileName + encodedStrings[84]);
        DirectoryClassLoader sourceLoader = new DirectoryClassLoader(sourceDir, poolLoader);
        ConnectionConfig sourceConfig = new ConnectionConfig(srcDriverName, srcURL, srcUserName, srcPassword);
        ConnectionConfig targetConfig = new ConnectionConfig(targetDriverName, targetURL, targetUserName, targetPassword);

        copyDatabase(sourceLoader, sourceConfig, targetConfig, true);
    }

    /**
     * Lets the caller supply the driver class loader and both configurations and choose whether
     * the count check runs.
     */
    public DatabaseCopier(ClassLoader classLoader, ConnectionConfig sourceConfig, ConnectionConfig targetConfig,
                          boolean verifyCopy) throws Exception {
        copyDatabase(classLoader, sourceConfig, targetConfig, verifyCopy);
    }

    /**
     * Runs the whole copy: detect dialects, connect, optionally check counts, prepare the target,
     * copy tables in two passes, record the target type, run per-dialect closing steps and close
     * both connections.
     */
    private void copyDatabase(ClassLoader classLoader, ConnectionConfig source, ConnectionConfig target, boolean verify)
            throws Exception {
        int position = 0;

        sourceType = detectDialect(source.driverClass);
        targetType = detectDialect(target.driverClass);

        sourceConnection = source.connect(classLoader);
        targetConnection = target.connect(classLoader);
        // With auto-commit on, each delete and insert on the target takes effect alone, so a row
        // that fails in copyRows does not undo earlier rows.
        targetConnection.setAutoCommit(true);

        // Passes only when query 38's source-minus-target difference equals query 32's; e.g.
        // source 10 and target 4 for query 32 give 6, and source 9 and target 3 for query 38 give
        // 9 - 3 - 6 = 0.
        if (verify) {
            // Compare counts from both connections; the differences must balance.
            int countDifference;

            String query = encodedStrings[32];
            ResultSet resultSet = sourceConnection.prepareStatement(query).executeQuery();

            resultSet.next();
            countDifference = resultSet.getInt(1);
            resultSet.close();
            resultSet = targetConnection.prepareStatement(query).executeQuery();
            resultSet.next();
            countDifference -= resultSet.getInt(1);
            query = encodedStrings[38];
            resultSet = targetConnection.prepareStatement(query).executeQuery();
            resultSet.next();
            position = resultSet.getInt(1);
            resultSet = sourceConnection.prepareStatement(query).executeQuery();
            resultSet.next();
            position = resultSet.getInt(1) - position - countDifference;

            if (position != 0)
                throw new Exception(encodedStrings[70]);
        }

        // Runs one preparatory statement on the target before any table is touched.
        String query = encodedStrings[52];

        System.out.print(encodedStrings[44]);
        targetConnection.prepareStatement(query).execute();
        System.out.println(encodedStrings[13]);

        metaData = sourceConnection.getMetaData();

        String[] hierarchy;

        // Chooses between two fixed copy orders (21 or 19 tables) depending on whether the source
        // has the table named by entry 57; when debugLimit is nonzero the 19-table list is used.
        if (metaData.getTables(null, null, encodedStrings[57], null).next() && DatabaseDialect.debugLimit == 0)
            hierarchy = new String[] {
                    encodedStrings[69],
                    encodedStrings[54],
                    encodedStrings[31],
                    encodedStrings[66],
                    encodedStrings[39],
                    encodedStrings[45],
                    encodedStrings[60],
                    encodedStrings[63],
                    encodedStrings[57],
                    encodedStrings[59],
                    encodedStrings[53],
                    encodedStrings[40],
                    encodedStrings[30],
                    encodedStrings[35],
                    encodedStrings[43],
                    encodedStrings[71],
                    encodedStrings[74],
                    encodedStrings[75],
                    encodedStrings[36],
                    encodedStrings[47],
                    encodedStrings[42]
            };
        else
            hierarchy = new String[] {
                    encodedStrings[69],
                    encodedStrings[54],
                    encodedStrings[31],
                    encodedStrings[66],
                    encodedStrings[39],
                    encodedStrings[37],
                    encodedStrings[67],
                    encodedStrings[48],
                    encodedStrings[65],
                    encodedStrings[59],
                    encodedStrings[72],
                    encodedStrings[56],
                    encodedStrings[41],
                    encodedStrings[68],
                    encodedStrings[74],
                    encodedStrings[64],
                    encodedStrings[61],
                    encodedStrings[29],
                    encodedStrings[46]
            };

        // Records each table already copied, lowercased, so the second pass can skip it whatever
        // case the metadata reports.
        Hashtable<String, String> frozenTables = new Hashtable<String, String>();

        for (String tableName: hierarchy) {
            copyTable(tableName);
            frozenTables.put(tableName.toLowerCase(), tableName.toLowerCase());

            if (DatabaseDialect.debugLimit != 0)
                break;
        }

        // Second pass over all source tables: any table whose type matches entry 33 and was not in
        // the fixed list is copied too, in metadata order.
        ResultSet tableList = metaData.getTables(null, null, null, null);
        PreparedStatement updateStatement;

        while (tableList.next()) {
            String tableName = tableList.getString(encodedStrings[34]);
            String tableType = tableList.getString(encodedStrings[49]);

            if (tableType.equalsIgnoreCase(encodedStrings[33]) &&
                    !frozenTables.containsKey(tableName.toLowerCase()))
                copyTable(tableName);

            if (DatabaseDialect.debugLimit != 0)
                break;
        }

        // Writes the target's type label as the update's only parameter, after all table data is
        // in place.
        query = encodedStrings[73];
        updateStatement = targetConnection.prepareStatement(query);
        updateStatement.setString(1, getTargetTypeName());
        updateStatement.executeUpdate();
        System.out.print(encodedStrings[58]);
        System.out.println(encodedStrings[13]);
        System.out.println(encodedStrings[62]);

        // For DIALECT_FOURTH, each side runs statement 51 and then waits five seconds before the
        // connections are closed.
        if (targetType == DatabaseDialect.DIALECT_FOURTH) {
            targetConnection.createStatement().execute(encodedStrings[51]);
            Thread.sleep(5000);
        }

        if (sourceType == DatabaseDialect.DIALECT_FOURTH) {
            System.out.println(encodedStrings[55]);
            sourceConnection.createStatement().execute(encodedStrings[51]);
            Thread.sleep(5000);
        }

        sourceConnection.close();
        targetConnection.close();

        System.out.println(encodedStrings[50]);
    }

    /**
     * Per-column metadata: the JDBC type code passed to setObject and setNull in copyRows, plus
     * the column name.
     */
    private class ColumnInfo {
        int sqlType;
        String columnName;
    }

    /**
     * Rebuilds one target table from the source: reads column metadata, builds a positional insert
     * with one placeholder per column, deletes all target rows, then calls copyRows in batches
     * until one returns no rows.
     */
    private void copyTable(String tableName) throws Exception {
        System.out.println(encodedStrings[22] + tableName);

        ResultSet columnList = metaData.getColumns(null, null, tableName, null);
        int columnCount = 0;
        ArrayList columnInfos = new ArrayList();
        StringBuffer insertQueryBuffer = new StringBuffer(encodedStrings[17]);
        ColumnInfo columnInfo;

        insertQueryBuffer.append(tableName);

        // Collect information about the columns in the table.

        while (columnList.next()) {
            columnInfo = new ColumnInfo();
            columnInfo.sqlType = columnList.getInt(encodedStrings[15]);

            // Source type code 100 on DIALECT_THIRD is bound as LONGVARCHAR on the target.
            if (columnInfo.sqlType == 100 && sourceType == DatabaseDialect.DIALECT_THIRD)
                columnInfo.sqlType = Types.LONGVARCHAR;

            if (columnInfo.sqlType == Types.BOOLEAN) // Boolean columns are written as BIT.
                columnInfo.sqlType = Types.BIT;

            columnInfo.columnName = columnList.getString(encodedStrings[18]);
            columnInfos.add(columnInfo);
            columnCount++;

            if (DatabaseDialect.debugLimit != 0)
                break;
        }

        // Appends entry 20 once per column, separated by entry 16, so the placeholder count
        // matches columnCount and the column order of the source select.
        insertQueryBuffer.append(encodedStrings[11]);

        for (int index = 0; index < columnCount; index++) {
            if (index > 0)
                insertQueryBuffer.append(encodedStrings[16]);

            insertQueryBuffer.append(encodedStrings[20]);

            if (DatabaseDialect.debugLimit != 0)
                break;
        }

        // Create the insert statement.

        insertQueryBuffer.append(encodedStrings[14]);

        // Emptying the target table first means a rerun replaces its rows instead of adding to
        // them.
        String deleteQuery = encodedStrings[12] + tableName;

        System.out.print(encodedStrings[19]);
        targetConnection.prepareStatement(deleteQuery).execute();
        System.out.println(encodedStrings[13]);

        String insertQuery = insertQueryBuffer.toString();

        int copiedRowCount = 0;
        int startingRow = 0;

        // Stops only after an empty batch; e.g. 23 rows give batches of 10, 10, 3 and 0, four
        // calls in all and a total of 23.
        while (true) {
            int copiedRowSet = copyRows(tableName, insertQuery, columnInfos, columnCount, startingRow, BATCH_SIZE);

            copiedRowCount += copiedRowSet;

            if (copiedRowSet == 0 && DatabaseDialect.debugLimit == 0) // Already finished because there's nothing left.
                break;

            startingRow += BATCH_SIZE; // Move onto the next row set.

            if (DatabaseDialect.debugLimit != 0)
                break;
        }

        System.out.println(encodedStrings[9] + copiedRowCount + encodedStrings[21]);

        // For DIALECT_FOURTH targets, one extra statement built from entry 8 and the table name
        // runs after each table is copied.
        if (targetType == DatabaseDialect.DIALECT_FOURTH) {
            System.out.println(encodedStrings[7] + tableName + "\n");
            targetConnection.prepareStatement(encodedStrings[8] + tableName).execute();
            System.out.println(encodedStrings[10]);
        }
    }

    /**
     * Reads up to batchSize rows starting after startingRow from the source table and inserts each
     * into the target, returning how many rows it handled; only DIALECT_THIRD and DIALECT_FOURTH
     * sources are accepted.
     */
    private int copyRows(String tableName, String insertQuery, ArrayList columnInfos, int columnCount, int startingRow,
                         int batchSize) throws Exception {
        PreparedStatement insertStatement;
        ResultSet rowSet = null;

        // Extract and insert the row set.

        if (sourceType == DatabaseDialect.DIALECT_THIRD) {
            // For DIALECT_THIRD the offset and batch size go into the SQL text, so the source
            // returns only the wanted slice.
            String query = encodedStrings[4] + startingRow + ' ' + batchSize + encodedStrings[5] + tableName;

            PreparedStatement extractionStatement = sourceConnection.prepareStatement(query);

            rowSet = extractionStatement.executeQuery();
        } else if (sourceType == DatabaseDialect.DIALECT_FOURTH) {
            String query = encodedStrings[3] + tableName;
            PreparedStatement extractionStatement = sourceConnection.prepareStatement(query);

            rowSet = extractionStatement.executeQuery();

            // For DIALECT_FOURTH the full table is selected and the cursor moved; absolute(10)
            // places it on row 10, so the first next() reads row 11 and the first ten rows are
            // skipped.
            if (startingRow > 0)
                rowSet.absolute(startingRow);
        } else {
            throw new Exception(encodedStrings[6]);
        }

        Object value;
        int copiedRowCount = 0;

        // next() runs before the count test, so a full batch advances the cursor one row past the
        // last copied row before the loop ends.
        while (rowSet.next() && copiedRowCount < batchSize) {
            try {
                // A new statement is prepared and closed for each row.
                insertStatement = targetConnection.prepareStatement(insertQuery);
                insertStatement.clearParameters();

                for (int column = 1; column <= columnCount; column++) {
                    ColumnInfo columnInfo = (ColumnInfo) columnInfos.get(column - 1);

                    value = rowSet.getObject(column);

                    // Values are bound by column position with the recorded type; SQL nulls use
                    // setNull with that same type.
                    if (value != null) {
                        insertStatement.setObject(column, value, columnInfo.sqlType);
                    } else {
                        insertStatement.setNull(column, columnInfo.sqlType);

                        if (DatabaseDialect.debugLimit != 0)
                            insertStatement.setObject(column, value, columnInfo.sqlType);
                    }

                    if (DatabaseDialect.debugLimit != 0)
                        break;
                }

                insertStatement.executeUpdate();
                insertStatement.clearParameters();
                insertStatement.close();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            System.out.print('.');
            copiedRowCount++;

            if (DatabaseDialect.debugLimit != 0)
                break;
        }

        // Clean up.

        rowSet.close();
        rowSet = null;
        // Commits the source after each batch, once its result set is closed.
        sourceConnection.commit();
        System.gc();

        return copiedRowCount;
    }

    /**
     * Command-line entry point: prints the arguments, requires exactly ten in constructor order,
     * and exits with -1 on a wrong count or any throwable.
     */
    public static void main(String[] arguments) {
        try {
            System.out.println(encodedStrings[1]);
            System.out.println(encodedStrings[2]);

            for (String argument: arguments) {
                System.out.println(argument);

                if (DatabaseDialect.debugLimit != 0)
                    break;
            }

            if (arguments.length != 10) {
                System.out.println(encodedStrings[0]);
                System.exit(-1);
            }

            new DatabaseCopier(arguments[0], arguments[1], arguments[2], arguments[3], arguments[4],
                    arguments[5], arguments[6], arguments[7], arguments[8], arguments[9]);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            System.exit(-1);
        }
    }

    // Prepares an encoded string constant for decryption.
    private static char[] prepareKeyChars(String value) {
        // toCharArray returns a new array, so decrypt can work on it in place; inputs shorter than
        // two characters have their first character XORed with 118 first.
        char[] characters = value.toCharArray();

        if (characters.length < 2) {
            characters[0] ^= 118;
        }

        return characters;
    }

    // Decodes a string constant by XOR with a repeating five-value key.
    private static String decrypt(char[] characters) {
        // result and original are the same array, so each character is replaced in place; the key
        // cycles by position, e.g. index 7 gives 7 % 5 = 2 and uses 42, and interning lets equal
        // constants share one instance.
        char[] result = characters;
        char[] original = characters;
        int length = original.length;
        char character;

        for (int keyIndex = 0; keyIndex < length; keyIndex++) {
            character = original[keyIndex];

            switch (keyIndex % 5) {
                case 0:
                    result[keyIndex] = (char) (character ^ 53);
                    break;
                case 1:
                    result[keyIndex] = (char) (character ^ 52);
                    break;
                case 2:
                    result[keyIndex] = (char) (character ^ 42);
                    break;
                case 3:
                    result[keyIndex] = (char) (character ^ 62);
                    break;
                default:
                    result[keyIndex] = (char) (character ^ 118);
            }
        }

        return new String(result).intern();
    }
}
