/*
 * Copies a value into each row returned by one query. Every result row supplies a row id in column
 * 1 and a new value in column 2, and a prepared update writes that value back using the id as its
 * key. PatchDbUtil.stopEarly can cut the run short after one row.
 */
package com.welrelor.freedom.patch;

import com.welrelor.db.query.ResultSetSource;
import com.welrelor.db.query.RowCounter;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.persistence.SimpleUpdate;

import java.sql.ResultSet;

public class Patch20040709a implements ContextPatch {

    // - CLASS IMPLEMENTATION
    // ------------------------------------------------------------------
	
	/**
	 * @see com.welrelor.freedom.patch.Patch#apply(com.welrelor.freedom.cache.ServerContext)
	 */
	public void apply(ServerContext context) throws Exception {

		// The flag is read once before the loop, so changing it mid-run has no effect; when it is
		// set, the loop breaks after the first row's update has run.
		boolean devel_stop_after_line_1 = PatchDbUtil.stopEarly;
		
		context.getLogger().logMessage(1, S[2]+getClass().getName()+S[0]);
		
		SimpleQuery query = new SimpleQuery(S[1]);
		SimpleUpdate update = new SimpleUpdate(S[3]);
		
		ResultSetSource queryResult = query.prepare();
		ResultSet rs = queryResult.queryResults();
		
		while (rs.next()) {
	
			long rowId = rs.getLong(1);
			long newValue = rs.getLong(2);
			
			// A fresh RowCounter is prepared from the same SimpleUpdate for each row, and its
			// placeholders take the new value first and the row id second.
			RowCounter rowCounter = update.prepare();
			rowCounter.setLong(1, newValue);
			rowCounter.setLong(2, rowId);
			rowCounter.rowCount();
			
			// ~ STOP IF REQUIRED

			if (devel_stop_after_line_1) {
				break;
			}
			
		} // END WHILE
	}

	// ~ INIT
	// --------------------------------------------------------------------------

	private static String S[] = new String[] {
		getString(getChars("")),
		getString(getChars("")),
		getString(getChars("")),
		getString(getChars("")),
	};
	private static char[] getChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x6c;
		}
		return chars;
	}
	// Reverses the XOR encoding applied to the string literals.
	private static String getString(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 112;
				break;
			case 1:
				key = 102;
				break;
			case 2:
				key = 82;
				break;
			case 3:
				key = 112;
				break;
			default:
				key = 108;
				break;
			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}
}
