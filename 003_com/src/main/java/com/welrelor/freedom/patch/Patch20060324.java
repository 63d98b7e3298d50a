/*
 * Drops a single column from one table through PatchDbUtil.dropColumns, after logging the patch
 * class name between two fixed strings.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.util.Log;

public class Patch20060324 implements DbSchemaPatch {


 private static String[] strings = {
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars(""))
};

	public void apply(ServerContext servContext)
			throws Exception {


            Log.log(1, strings[3]+getClass().getName()+strings[0]);
            PatchDbUtil.dropColumns(strings[2], new String[]{strings[1]});
	}

private static char[] encodeChars(String _text){
char[] _chars = _text.toCharArray();
if (_chars.length < 2) {
_chars[0] = (char) (_chars[0] ^ '\u0015');
}

return _chars;
}

/**
 * Keys repeat every five characters, so index 6 is XORed with the same key as index 1. The input
 * array is overwritten, not copied.
 */
private static String decodeString(char[] _chars) {
int k = _chars.length;
char[] _buf = _chars;
for (int i = 0; i < k; i++) {
_buf[i] = 
(char) (_buf[i] ^ 
((i % 5 == 0)?108:
(i % 5 == 1 )?95:
(i % 5 == 2 )?56:
(i % 5 == 3)?126:21));
}

return (new String(_buf)).intern();
}
}
