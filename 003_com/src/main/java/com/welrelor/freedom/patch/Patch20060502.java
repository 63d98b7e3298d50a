/*
 * Calls PatchDbUtil.truncateColumn with two fixed strings, after logging the class name through
 * the context's error logger at level 1. No other work is done, so the outcome depends entirely on
 * that one call.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;

public class Patch20060502 implements DbSchemaPatch {

   private static String[] strings = {
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars(""))
};

    public Patch20060502() {
        //	Empty Constructor
	}

	/** 
     * @see com.welrelor.freedom.patch.Patch#apply(com.welrelor.freedom.api.ServerContext)
     */
    public void apply(ServerContext c) throws Exception {

        c.getErrorLogger().logLevel(1, strings[3]+getClass().getName()+strings[0]);
        
        PatchDbUtil.truncateColumn(strings[2], strings[1]);
    }

/**
 * Only a single-character input is changed; every longer literal reaches decodeString unchanged.
 */
private static char[] encodeChars(String _text){
char[] _chars = _text.toCharArray();
if (_chars.length < 2) {
_chars[0] = (char) (_chars[0] ^ 'z');
}

return _chars;
}

/**
 * XORs in place with five keys that cycle by index, then interns the new string.
 */
private static String decodeString(char[] _chars) {
int k = _chars.length;
char[] _buf = _chars;
for (int i = 0; i < k; i++) {
_buf[i] = 
(char) (_buf[i] ^ 
((i % 5 == 0)?126:
(i % 5 == 1 )?48:
(i % 5 == 2 )?27:
(i % 5 == 3)?115:122));
}

return (new String(_buf)).intern();
}
}
