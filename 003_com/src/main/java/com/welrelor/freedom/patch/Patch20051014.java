/*
 * Updates the server configuration as a patch step. apply logs a start message built around the
 * class name, then makes six PatchCfgUtil.updateConfig calls. The keys and values for those calls
 * are entries of the static strings table, which prepareChars and decodeString fill in when the
 * class loads.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;

public class Patch20051014 implements Patch {

	public void apply(ServerContext ctx) throws Exception {
		ctx.getErrorLogger().log(1, 
				strings[7] + getClass().getName() + strings[1]);

		PatchCfgUtil.updateConfig(strings[8], strings[3]);
		PatchCfgUtil.updateConfig(strings[9], strings[3]);
		// Two keys take the value at index 2, and the other four share the value at index 3.
		PatchCfgUtil.updateConfig(strings[4], strings[2]);
		PatchCfgUtil.updateConfig(strings[0], strings[2]);
		PatchCfgUtil.updateConfig(strings[6], strings[3]);
		PatchCfgUtil.updateConfig(strings[5], strings[3]);	
	}

private static String[] strings={decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars(""))};
/**
 * A one-char array first has its char XORed with the same key as decodeString's default case, and
 * decodeString later XORs it again at index 0.
 */
private static char[] prepareChars(String s) {
	char[] c = s.toCharArray();
	if ( c.length < 2 ) c[0] ^= 17;
	return c;
}
/**
 * Each char is XORed in place with one of five keys chosen by index mod 5, so index 7 uses the
 * case 2 key; the resulting string is interned.
 */
private static String decodeString(char[] cc) {
	for (int i=0,l=cc.length;i<l;i++) {
		switch (i%5) {
		case 0: cc[i]^=79; break;
		case 1: cc[i]^=107; break;
		case 2: cc[i]^=11; break;
		case 3: cc[i]^=47; break;
		default: cc[i]^=17;
		}
	}
	return new String(cc).intern();
}
}
