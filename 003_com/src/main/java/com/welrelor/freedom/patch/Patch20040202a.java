/*
 * For dialect code 4, apply scans the rows of one query and runs a parameterized lookup on each
 * row's second column. It collects the first-column ids whose lookup finds no row, and when there
 * are any it executes one update made of a prefix plus that list. Every other dialect code skips
 * this and runs a single fixed statement. Texts come from the strings table, filled at class load,
 * and PatchDbUtil.stopRequested is read once at the start of apply.
 */
package com.welrelor.freedom.patch;

import com.welrelor.sql.ResultSetQuery;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.freedom.sql.SqlStatement;

import java.sql.ResultSet;

/**
 * For dialect 4, collects the ids whose lookup query finds no row and runs
 * an update for them; every other dialect runs a single statement.
 */
public class Patch20040202a implements Patch {

	private static String[] strings = {
	// 0 : 
	fromXorChars(toXorChars(""))
	, // 1 : 
	fromXorChars(toXorChars(""))
	, // 2 : 
	fromXorChars(toXorChars(""))
	, // 3 : 
	fromXorChars(toXorChars(""))
	, // 4 : 
	fromXorChars(toXorChars(""))
	, // 5 : 
	fromXorChars(toXorChars(""))
	, // 6 : 
	fromXorChars(toXorChars(""))
	};

	public void apply(ServerContext ctx) throws Exception {
		boolean stopRequested = PatchDbUtil.stopRequested;

		ctx.getErrorLogger().logMessageAt(1, strings[3]);

		switch (DatabaseType.getDialectCode()) {
		case 4 : {
			
			// Each entry is strings[5] plus the id, with strings[0] between entries; ids 7 and 9
			// give strings[5]+"7"+strings[0]+strings[5]+"9".
			StringBuffer docNamesToChange = new StringBuffer();
			int itemsAppended = 0;
			
			SqlStatement defidLookupSqlStatement = new SqlStatement(strings[1]);

			SqlStatement docHostedDataSqlStatement = new SqlStatement(strings[6]);
			ResultSet rs = docHostedDataSqlStatement.prepare().executeQuery2();
			
			long docId;
			long defId;
		
			while (rs.next()) {
				docId = rs.getLong(1);
				defId = rs.getLong(2);
				
				// The lookup is prepared again for each row, and only parameter 1 is bound, to
				// that row's second column.
				ResultSetQuery namedStatement = defidLookupSqlStatement.prepare();
				namedStatement.setLong(1, defId);
				ResultSet internalRs = namedStatement.executeQuery2();
				
				// An id is listed only when its lookup returns no row.
				if (!internalRs.next()) {
					if (itemsAppended > 0) {
						docNamesToChange.append(strings[0]);
					}
					docNamesToChange.append(strings[5] + docId);
					itemsAppended++;
				}
				
				// Each inner result set is closed before the next outer row is read.
				internalRs.close();
				
				// With the flag set, the scan stops after the first row, whether or not that row
				// was listed.
				if (stopRequested) {
					break;
				}
			}
			
			rs.close();

			// When no id was listed, no update runs and the return below ends the method.
			if (itemsAppended > 0) {
				String missingSrcSqlStatement = strings[2] + docNamesToChange.toString();
				
				NamedStatement namedStatement = new NamedStatement(missingSrcSqlStatement);
				namedStatement.prepare().executeUpdate();
				
				// With the flag set, the break leaves the switch, so the fixed statement below
				// also runs; otherwise the method returns.
				if (stopRequested) {
					break;
				}
			}
			
			return;
		}
		default :
			break;
		}

		// Reached by every dialect code other than 4, and from dialect 4 only through the break
		// above.
		NamedStatement updateNamedStatement = new NamedStatement(strings[4]);
		updateNamedStatement.prepare().executeUpdate();
	}

	/**
	 * When the array is shorter than two chars, element 0 is XORed with 124; longer texts are
	 * unchanged.
	 */
	private static char[] toXorChars(String text) {
		char[] chars = text.toCharArray();
		if (chars.length < 2) {
			chars[0] = (char) (124 ^ chars[0]);
		}
		return chars;
	}

	/**
	 * Each char is XORed in place with a key chosen by position modulo 5 (63, 42, 19, 64, then
	 * 124), so position 5 uses 63 again; the result is interned.
	 */
	private static String fromXorChars(char[] text) {
		int xorLen = text.length;
		for (int i=0; i<xorLen; i++) {
			int xorChar;
			switch(i % 5) {
				case 0: xorChar = 63; break;
				case 1: xorChar = 42; break;
				case 2: xorChar = 19; break;
				case 3: xorChar = 64; break;
				default: xorChar = 124; break;
			}
			text[i] = (char) (text[i] ^ xorChar);
		}
		return (new String(text)).intern();
	}

}
