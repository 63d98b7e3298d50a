/*
 * Changes one column's definition to the BigInt type on one target through
 * PatchDbUtil.modifyColumns, after logging a message; the names and the message all come from the
 * S table.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

public class Patch20040629 implements DbSchemaPatch {
	public void apply(ServerContext context) throws Exception {
		context.getLogger().logMessage(1, S[2]);
		// modifyColumns takes the target first and then an array of definitions, here a single one
		// that pairs S[0] with typeBigInt.
		PatchDbUtil.modifyColumns(
			S[1],
			new TableColumnDefinition[] {
				new TableColumnDefinition(
					S[0],
					TableColumnDefinition.typeBigInt) });
	}

	// ~ INIT
	// --------------------------------------------------------------------------

	private static String S[] = new String[] {
		getString(getChars("")),
		getString(getChars("")),
		getString(getChars("")),
	};
	private static char[] getChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			// Applies only to a one-character input; longer strings reach getString unchanged.
			chars[0] ^= 0x11;
		}
		return chars;
	}
	// Reverses the XOR encoding applied to the string literals.
	private static String getString(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 14;
				break;
			case 1:
				key = 102;
				break;
			case 2:
				key = 29;
				break;
			case 3:
				key = 52;
				break;
			default:
				key = 17;
				break;
			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}
}
