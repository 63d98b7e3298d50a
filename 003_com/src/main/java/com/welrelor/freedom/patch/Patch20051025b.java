/*
 * Schema patch that creates the table named by strings[2] with two date columns, then drops a
 * foreign key on the new table. It logs a start message around the class name first, and the names
 * come from the strings table decoded at class load.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;

public class Patch20051025b implements DbSchemaPatch {

	public void apply(ServerContext ctx) throws Exception {
		ctx.getErrorLogger().log(1, 
				strings[4] + getClass().getName() + strings[0]);
		PatchDbUtil.createTable(strings[2], 
				new TableColumnDefinition[] {
						new TableColumnDefinition(
								strings[1],
								TableColumnDefinition.dateType),
						new TableColumnDefinition(
								strings[3],
								TableColumnDefinition.dateType)});
		// Must follow createTable. The key name strings[1] is the same string used as the first
		// column's name.
		PatchDbUtil.dropForeignKey(
				strings[2], 
				strings[1]); 
	}

private static String[] strings={decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars(""))};
private static char[] prepareChars(String s) {
	char[] c = s.toCharArray();
	if ( c.length < 2 ) c[0] ^= 14;
	return c;
}
private static String decodeString(char[] cc) {
	for (int i=0,l=cc.length;i<l;i++) {
		switch (i%5) {
		case 0: cc[i]^=123; break;
		case 1: cc[i]^=52; break;
		case 2: cc[i]^=87; break;
		case 3: cc[i]^=95; break;
		default: cc[i]^=14;
		}
	}
	return new String(cc).intern();
}
}
