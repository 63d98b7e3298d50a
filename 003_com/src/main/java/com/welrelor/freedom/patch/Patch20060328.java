/*
 * Adds three boolean columns to one table, sets values in one of them with updateColumn, then
 * creates one index over two of the new columns with the extra true flag. updateColumn and
 * createIndex name columns that addColumns creates just before them, so that call must come first.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.util.Log;

public class Patch20060328 implements DbSchemaPatch {

   private static String[] strings = {
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars(""))
};
	public void apply(ServerContext serverContext)
			throws Exception {


            Log.log(1, strings[8]+getClass().getName()+strings[5]);

            PatchDbUtil.addColumns(strings[4], new TableColumnDefinition[] {
                                  new TableColumnDefinition(strings[7], TableColumnDefinition.typeBoolean, true),
                                  new TableColumnDefinition(strings[1], TableColumnDefinition.typeBoolean, true),
                                  new TableColumnDefinition(strings[0], TableColumnDefinition.typeBoolean, true)
                });

            // Touches only strings[1], the second column added; strings[3] and strings[6] are
            // passed as the remaining two arguments.
            PatchDbUtil.updateColumn(strings[4], strings[1], strings[3], strings[6]);

            PatchDbUtil.createIndex(strings[4], strings[2], new String[] {strings[7], strings[1]}, true);

	}

private static char[] encodeChars(String _text){
char[] _chars = _text.toCharArray();
if (_chars.length < 2) {
_chars[0] = (char) (_chars[0] ^ 'o');
}

return _chars;
}

/**
 * XORs each character in place with one of five position-dependent keys; interning lets equal
 * results share one instance.
 */
private static String decodeString(char[] _chars) {
int k = _chars.length;
char[] _buf = _chars;
for (int i = 0; i < k; i++) {
_buf[i] = 
(char) (_buf[i] ^ 
((i % 5 == 0)?74:
(i % 5 == 1 )?34:
(i % 5 == 2 )?5:
(i % 5 == 3)?117:111));
}

return (new String(_buf)).intern();
}
}
