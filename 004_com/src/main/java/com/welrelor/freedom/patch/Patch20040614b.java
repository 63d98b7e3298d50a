/*
 * Drops the same four names from two targets through PatchDbUtil.dropColumns, after logging a
 * message. The second of the four names depends on the database dialect, and all text comes from
 * the S table, which is built when the class loads.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.contactimport.DatabaseDialect;

public class Patch20040614b implements DbSchemaPatch {
	public void apply(ServerContext context) throws Exception {

		String tableName;
		// Dialect code 0 picks S[1], codes 1, 3 and 4 share S[7], and any other code, 2 included,
		// falls to S[4].
		switch (DatabaseDialect.getDialectCode()) {
		case 0:
			tableName = S[1];
			break;
		case 1:
		case 3:
		case 4:
			tableName = S[7];
			break;
		default:
			tableName = S[4];
		}
		
		context.getLogger().logMessage(1, S[3]);
		
		PatchDbUtil.dropColumns(S[8], new String[] { S[0], tableName, S[5], S[2] });
		// Both calls build identical name lists in the same order, so any change to the names must
		// be made in each.
		PatchDbUtil.dropColumns(S[6], new String[] { S[0], tableName, S[5], S[2] });
	}

	// ~ INIT
	// --------------------------------------------------------------------------

	private static String S[] = new String[] {
		getString(getChars("")),
		getString(getChars("")),
		getString(getChars("")),
		getString(getChars("")),
		getString(getChars("")),
		getString(getChars("")),
		getString(getChars("")),
		getString(getChars("")),
		getString(getChars("")),
	};
	private static char[] getChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x16;
		}
		return chars;
	}
	// Reverses the XOR encoding applied to the string literals.
	private static String getString(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 36;
				break;
			case 1:
				key = 47;
				break;
			case 2:
				key = 121;
				break;
			case 3:
				key = 33;
				break;
			default:
				key = 22;
				break;
			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}
}
