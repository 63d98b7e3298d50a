/*
 * Copies rows selected from a source database into a target database and replaces the fourth
 * column on the way. Settings come from a FileProperties built from the arguments: two connection
 * sections, a minPartition value appended to the source query, and the newPartition value written
 * into column 4. The column list read from source metadata sets both the number of insert
 * placeholders and the SQL type used to bind each column. Each row is committed on its own; any
 * exception ends the copy and is only printed.
 */
package com.welrelor.util.jdbc;

import com.welrelor.util.FileProperties;
import com.welrelor.util.TypedProperties;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

class DatabaseCopier {

	private static String encodedStrings[] = { unscramble(toChars("")), unscramble(toChars("")),
			unscramble(toChars("")), unscramble(toChars("")),
			unscramble(toChars("")), unscramble(toChars("")), unscramble(toChars("")), unscramble(toChars("")),
			unscramble(toChars("")),
			unscramble(toChars("")), unscramble(toChars("")), unscramble(toChars("")),
			unscramble(toChars("")) };

	/**
	 * SQL type code and name of one source column, kept in the order getColumns returns them.
	 */
	private static final class ColumnInfo {

		int sqlType;

		java.lang.String columnName;

		private ColumnInfo() {
		}

	}

	// Copies the rows selected from the source database into the target, replacing column 4 with the new partition
	DatabaseCopier(java.lang.String args[]) {
		boolean flag = PreparedStatementWrapper.toggle;
		try {
			TypedProperties sourceProps = new FileProperties(args);
			TypedProperties sourceConnectionProps = sourceProps.getSection(encodedStrings[6]);
			TypedProperties targetConnectionProps = sourceProps.getSection(encodedStrings[12]);
			long minPartition = sourceProps.getLong(encodedStrings[4]);
			long newPartition = sourceProps.getLong(encodedStrings[7]);
			ConnectionSettings sourceSettings = new ConnectionSettings(sourceConnectionProps);
			ConnectionSettings targetSettings = new ConnectionSettings(targetConnectionProps);
			Connection sourceConnection = sourceSettings.connect2();
			Connection targetConnection = targetSettings.connect2();
			ResultSet cols = sourceConnection.getMetaData().getColumns(null, null, encodedStrings[0], null);
			int colCount = 0;
			ArrayList colInfos = new ArrayList();
			// The insert text is fixed pieces plus one placeholder piece per column, with a
			// separator piece between them. For three columns it is [3][10][11][5][11][5][11][2],
			// using the encodedStrings indexes.
			StringBuffer stmtSB = new StringBuffer(encodedStrings[3]);
			do {
				if (!cols.next())
					break;
				ColumnInfo getColType = new ColumnInfo();
				getColType.sqlType = cols.getInt(encodedStrings[1]);
				getColType.columnName = cols.getString(encodedStrings[8]);
				colInfos.add(getColType);
				colCount++;
				if (flag)
					break;
			} while (true);
			stmtSB.append(encodedStrings[10]);
			int i = 0;
			do {
				if (i >= colCount)
					break;
				if (i > 0)
					stmtSB.append(encodedStrings[5]);
				stmtSB.append(encodedStrings[11]);
				i++;
				if (flag)
					break;
			} while (true);
			stmtSB.append(encodedStrings[2]);
			// The source query is encodedStrings[9] with minPartition appended as decimal text.
			ResultSet getRows = sourceConnection.createStatement().executeQuery(encodedStrings[9] + minPartition);
			PreparedStatement ps = targetConnection.prepareStatement(stmtSB.toString());
			do {
				if (!getRows.next())
					break;
				// Cleared for every row so that no value carries over from the previous row.
				ps.clearParameters();
				int col = 1;
				do {
					if (col > colCount)
						break;
					// Binding relies on the source query returning columns in the same order as
					// the metadata, since the type for col is read from colInfos at col-1.
					ColumnInfo columnInfo = (ColumnInfo) colInfos.get(col - 1);
					Object dateObj = getRows.getObject(col);
					// A null is bound with setNull using the column's SQL type. With toggle false
					// this skips the column-4 replacement, so a null in column 4 stays null.
					if (dateObj == null) {
						ps.setNull(col, columnInfo.sqlType);
						if (!flag) {
							col++;
							continue;
						}
					}
					// Column 4 is overwritten with newPartition in every row where it is not null,
					// whatever the source held.
					if (col == 4)
						dateObj = new Long(newPartition);
					ps.setObject(col, dateObj, columnInfo.sqlType);
					col++;
					if (flag)
						break;
				} while (true);
				// Each row is inserted and committed on its own, so a failure partway through
				// leaves the earlier rows committed in the target.
				ps.executeUpdate();
				targetConnection.commit();
				if (flag)
					break;
			} while (true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * All the work runs inside the constructor; the new instance is not kept.
	 */
	public static void run(java.lang.String args[]) {
		new DatabaseCopier(args);
	}

	private static char[] toChars(java.lang.String s) {
		char cs[] = s.toCharArray();
		if (cs.length < 2)
			cs[0] = (char) (cs[0] ^ 'V');
		return cs;
	}

	/**
	 * XORs each character in place with one of five key characters chosen by position modulo 5,
	 * then interns the result.
	 */
	private static java.lang.String unscramble(char c[]) {
		int i = 0;
		for (int l = c.length; l > i; i++) {
			switch (i % 5) {
			case 0:
				c[i] = (char) (c[i] ^ '@');
				break;

			case 1:
				c[i] = (char) (c[i] ^ ':');
				break;

			case 2:
				c[i] = (char) (c[i] ^ 'I');
				break;

			case 3:
				c[i] = (char) (c[i] ^ ' ');
				break;

			default:
				c[i] = (char) (c[i] ^ 'V');
				break;
			}
		}
		return (new java.lang.String(c)).intern();
	}

}
