/*
 * Redefines four columns of one target in a single PatchDbUtil.modifyColumns call, three as BigInt
 * and one as Text, after logging a message that embeds this class's name.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

public class Patch20040702 implements DbSchemaPatch {
	public void apply(ServerContext context) throws Exception {
		// The message is S[1], then the fully qualified class name, then S[3].
		context.getLogger().logMessage(1, S[1]+getClass().getName()+S[3]);
		// The definitions are passed in the order S[6], S[0], S[4], S[5], and only the last one is
		// typeText.
		PatchDbUtil.modifyColumns(
			S[2],
			new TableColumnDefinition[] {
				new TableColumnDefinition(
					S[6],
					TableColumnDefinition.typeBigInt),
				new TableColumnDefinition(
					S[0],
					TableColumnDefinition.typeBigInt),
				new TableColumnDefinition(
					S[4],
					TableColumnDefinition.typeBigInt),
				new TableColumnDefinition(
					S[5],
					TableColumnDefinition.typeText) });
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
	};
	private static char[] getChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x37;
		}
		return chars;
	}
	// Reverses the XOR encoding applied to the string literals.
	private static String getString(char[] chars) {
		// Keys repeat every five characters because position i uses the key for i % 5, and the
		// array passed in is changed in place.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 33;
				break;
			case 1:
				key = 49;
				break;
			case 2:
				key = 48;
				break;
			case 3:
				key = 77;
				break;
			default:
				key = 55;
				break;
			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}
}
