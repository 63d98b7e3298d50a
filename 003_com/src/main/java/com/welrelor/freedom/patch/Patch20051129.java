/*
 * Conditionally updates one configuration entry. apply logs a start message built around the class
 * name, then calls PatchCfgUtil.updateConfig only when the server property named by strings[1] is
 * true. A missing property counts as false, and in that case the patch changes nothing.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;

public class Patch20051129 implements Patch {

	public void apply(ServerContext ctx) throws Exception {
		ctx.getErrorLogger().log(1, 
				strings[0] + getClass().getName() + strings[4]);
		
		if ( ctx.getProperties().getBoolean(strings[1], false) )
			PatchCfgUtil.updateConfig(strings[3], strings[2]);
	}

private static String[] strings={decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars(""))};
private static char[] prepareChars(String s) {
	char[] c = s.toCharArray();
	if ( c.length < 2 ) c[0] ^= 75;
	return c;
}
private static String decodeString(char[] cc) {
	for (int i=0,l=cc.length;i<l;i++) {
		switch (i%5) {
		case 0: cc[i]^=66; break;
		case 1: cc[i]^=83; break;
		case 2: cc[i]^=35; break;
		case 3: cc[i]^=27; break;
		default: cc[i]^=75;
		}
	}
	return new String(cc).intern();
}
}
