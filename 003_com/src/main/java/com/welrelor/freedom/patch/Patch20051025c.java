/*
 * Sets one configuration entry through PatchCfgUtil.updateConfig, with key strings[2] and value
 * strings[1]. Before that it logs a start message that wraps the class name between strings[0] and
 * strings[3], all taken from the table decoded when the class loads.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;

public class Patch20051025c implements Patch {

	public void apply(ServerContext ctx) throws Exception {
		ctx.getErrorLogger().log(1, 
				strings[0] + getClass().getName() + strings[3]);
		PatchCfgUtil.updateConfig(strings[2], strings[1]);
	}

private static String[] strings={decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars(""))};
private static char[] prepareChars(String s) {
	char[] c = s.toCharArray();
	if ( c.length < 2 ) c[0] ^= 34;
	return c;
}
private static String decodeString(char[] cc) {
	for (int i=0,l=cc.length;i<l;i++) {
		switch (i%5) {
		case 0: cc[i]^=86; break;
		case 1: cc[i]^=70; break;
		case 2: cc[i]^=52; break;
		case 3: cc[i]^=48; break;
		default: cc[i]^=34;
		}
	}
	return new String(cc).intern();
}
}
