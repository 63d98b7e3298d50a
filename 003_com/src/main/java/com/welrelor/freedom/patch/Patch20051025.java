/*
 * Schema patch that adds an integer column named by strings[2] to each of two tables, after
 * logging a start message that wraps the class name. All names come from the strings table, which
 * is decoded when the class loads.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;

public class Patch20051025 implements DbSchemaPatch {

	public void apply(ServerContext ctx) throws Exception {
		ctx.getErrorLogger().log(1, 
				strings[1] + getClass().getName() + strings[3]);
		// Each addColumns call gets its own one-element definition array. The second table,
		// strings[0], is reached only if this call returns without throwing.
		PatchDbUtil.addColumns(strings[4], new TableColumnDefinition[] {
				new TableColumnDefinition(
						strings[2],
						TableColumnDefinition.intType)});
		PatchDbUtil.addColumns(strings[0], new TableColumnDefinition[] {
				new TableColumnDefinition(
						strings[2],
						TableColumnDefinition.intType)});
	}

private static String[] strings={decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars(""))};
private static char[] prepareChars(String s) {
	char[] c = s.toCharArray();
	if ( c.length < 2 ) c[0] ^= 105;
	return c;
}
private static String decodeString(char[] cc) {
	for (int i=0,l=cc.length;i<l;i++) {
		switch (i%5) {
		case 0: cc[i]^=107; break;
		case 1: cc[i]^=61; break;
		case 2: cc[i]^=127; break;
		case 3: cc[i]^=4; break;
		default: cc[i]^=105;
		}
	}
	return new String(cc).intern();
}
}
