/*
 * Adds four columns to one table as a schema patch. apply logs the class name between two fixed
 * strings, then passes a boolean, a date, a varchar and a text column definition to
 * PatchDbUtil.addColumns. Every name comes from the strings array, which is built once at class
 * load, so each index used in apply must match that array's order.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.util.Log;

public class Patch20060313b implements DbSchemaPatch {
    
    
    
    private static String[] strings = {
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars(""))
};

public void apply(ServerContext serverContext) throws Exception {
Log.log(
1,strings[6]+getClass().getName()+strings[4]);

PatchDbUtil.addColumns(strings[2], new TableColumnDefinition[] {
new TableColumnDefinition(strings[1], TableColumnDefinition.typeBoolean, true, true),
new TableColumnDefinition(strings[0], TableColumnDefinition.typeDate, true),
new TableColumnDefinition(strings[3], TableColumnDefinition.typeVarchar, true),
new TableColumnDefinition(strings[5], TableColumnDefinition.typeText, true)
});
}

private static char[] encodeChars(String _text){
char[] _chars = _text.toCharArray();
if (_chars.length < 2) {
_chars[0] = (char) (_chars[0] ^ 'H');
}

return _chars;
}

/**
 * XORs each character in place with one of five keys chosen by its index modulo 5, then interns
 * the result.
 */
private static String decodeString(char[] _chars) {
int k = _chars.length;
char[] _buf = _chars;
for (int i = 0; i < k; i++) {
_buf[i] = 
(char) (_buf[i] ^ 
((i % 5 == 0)?110:
(i % 5 == 1 )?108:
(i % 5 == 2 )?77:
(i % 5 == 3)?41:72));
}

return (new String(_buf)).intern();
}


}
