/*
 * Schema patch that adds three date columns to the table named by strings[4] and then drops a
 * foreign key on that table. It logs a start message around the class name first, and every name
 * is an entry of the strings table decoded at class load.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;

public class Patch20051025a implements DbSchemaPatch {

	public void apply(ServerContext ctx) throws Exception {
		ctx.getErrorLogger().log(1, 
				strings[2] + getClass().getName() + strings[5]);
		PatchDbUtil.addColumns(
				strings[4], 
				new TableColumnDefinition[] {
						new TableColumnDefinition(
								strings[3],
								TableColumnDefinition.dateType),
						new TableColumnDefinition(
								strings[1],
								TableColumnDefinition.dateType),
						new TableColumnDefinition(
								strings[0],
								TableColumnDefinition.dateType)});
		// Runs only after addColumns has returned. The key it drops is named by strings[0], the
		// same string used as the name of the third new column.
		PatchDbUtil.dropForeignKey(
				strings[4], 
				strings[0]); 
	}

private static String[] strings={decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars(""))};
private static char[] prepareChars(String s) {
	char[] c = s.toCharArray();
	if ( c.length < 2 ) c[0] ^= 45;
	return c;
}
private static String decodeString(char[] cc) {
	for (int i=0,l=cc.length;i<l;i++) {
		switch (i%5) {
		case 0: cc[i]^=54; break;
		case 1: cc[i]^=11; break;
		case 2: cc[i]^=16; break;
		case 3: cc[i]^=46; break;
		default: cc[i]^=45;
		}
	}
	return new String(cc).intern();
}
}
