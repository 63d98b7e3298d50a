/*
 * Adds three boolean columns to one table, sets values in one of them with updateColumn, then
 * builds two indexes that both start with the same column. The order matters because updateColumn
 * and createIndex name columns that addColumns has just created. Only the first index passes the
 * extra true flag.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.util.Log;

public class Patch20060323
		implements
			DbSchemaPatch {

   private static String[] strings = {
    decodeString(encodeChars("")),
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

	public void apply(ServerContext servContext)
			throws Exception {

		
		Log.log(1, strings[2]+getClass().getName()+strings[9]);
		
	PatchDbUtil.addColumns(strings[1], new TableColumnDefinition[] {
                      			new TableColumnDefinition(strings[3], TableColumnDefinition.typeBoolean, true),
                      			new TableColumnDefinition(strings[5], TableColumnDefinition.typeBoolean, true),
                      			new TableColumnDefinition(strings[0], TableColumnDefinition.typeBoolean, true)
            });

        // Runs after addColumns, so the new column strings[5] already exists when this call names
        // it.
        PatchDbUtil.updateColumn(strings[1], strings[5], strings[4], strings[6]);
        
        // This index covers strings[3] and strings[5]; the next one covers strings[3] and
        // strings[0] and omits the true argument.
        PatchDbUtil.createIndex(strings[1], strings[8], new String[] {strings[3], strings[5]}, true);
        
        PatchDbUtil.createIndex(strings[1], strings[7], new String[] {strings[3], strings[0]});

	}

private static char[] encodeChars(String _text){
char[] _chars = _text.toCharArray();
if (_chars.length < 2) {
_chars[0] = (char) (_chars[0] ^ 'k');
}

return _chars;
}

private static String decodeString(char[] _chars) {
int k = _chars.length;
char[] _buf = _chars;
for (int i = 0; i < k; i++) {
_buf[i] = 
(char) (_buf[i] ^ 
((i % 5 == 0)?17:
(i % 5 == 1 )?78:
(i % 5 == 2 )?109:
(i % 5 == 3)?92:107));
}

return (new String(_buf)).intern();
}
}
