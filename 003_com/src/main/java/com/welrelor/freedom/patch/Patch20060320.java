package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.util.Log;

public class Patch20060320 implements DbSchemaPatch {

    
   private static String[] strings = {
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars(""))
};

	public void apply(ServerContext servContext)
			throws Exception {
		
		Log.log(1, strings[2]+getClass().getName()+strings[3]);
		
		PatchDbUtil.modifyColumns(strings[0], new TableColumnDefinition[] {
	                  			new TableColumnDefinition(strings[1], TableColumnDefinition.typeText)
			});
	}

private static char[] encodeChars(String _text){
char[] _chars = _text.toCharArray();
if (_chars.length < 2) {
_chars[0] = (char) (_chars[0] ^ '\u0004');
}

return _chars;
}

private static String decodeString(char[] _chars) {
int k = _chars.length;
char[] _buf = _chars;
for (int i = 0; i < k; i++) {
_buf[i] = 
(char) (_buf[i] ^ 
((i % 5 == 0)?12:
(i % 5 == 1 )?9:
(i % 5 == 2 )?31:
(i % 5 == 3)?44:4));
}

return (new String(_buf)).intern();
}
}
