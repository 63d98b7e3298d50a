/*
 * Schema patch that drops the table named by strings[0], after logging a start message that wraps
 * the class name between strings[1] and strings[2]. All three strings come from the table that
 * prepareChars and decodeString build when the class loads.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;

public class Patch20051202 implements DbSchemaPatch {

	public void apply(ServerContext ctx) throws Exception {
		ctx.getErrorLogger().log(1, 
				strings[1] + getClass().getName() + strings[2]);
        PatchDbUtil.dropTable(strings[0]);
	}

private static String[] strings={decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars(""))};
private static char[] prepareChars(String s) {
	char[] c = s.toCharArray();
	if ( c.length < 2 ) c[0] ^= 100;
	return c;
}
private static String decodeString(char[] cc) {
	for (int i=0,l=cc.length;i<l;i++) {
		switch (i%5) {
		case 0: cc[i]^=87; break;
		case 1: cc[i]^=16; break;
		case 2: cc[i]^=91; break;
		case 3: cc[i]^=23; break;
		default: cc[i]^=100;
		}
	}
	return new String(cc).intern();
}
}
