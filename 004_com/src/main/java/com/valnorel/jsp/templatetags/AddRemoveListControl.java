/*
 * Template tag that forwards a field name and initial values to addParameter under the keys
 * strings[1] and strings[2], and reports strings[0] as its start template id. The key table is
 * built once when the class loads.
 */
package com.valnorel.jsp.templatetags;

public class AddRemoveListControl extends DNTemplateTag {
    private static String[] strings = {xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars(""))};

    public void setFieldname(String value) {
        this.addParameter(strings[1], value);
    }

    protected String getStartTemplateId() {
        return strings[0];
    }

    public void setInitialvalues(String v) {
        this.addParameter(strings[2], v);
    }
private static char[] toXorChars(String v){
	char[] ca = v.toCharArray();
    if (ca.length < 2) {
    	// single-character strings get an extra XOR
    	ca[0] ^= 56; 
    }
    return ca;
}
private static String xorDecode(char[] ca) {
	// Each char is XORed with a key chosen by its index modulo 5, so index 5 reuses the key of
	// index 0, and the result is interned.
	for (int i = 0, len=ca.length; i<len; i++){
		ca[i] = (char) (ca[i] ^ (i % 5 == 0 ? 99 : i % 5 == 1 ? 42 : i % 5 == 2 ? 4 : i % 5 == 3 ? 127 : 56));
	}
	return new String(ca).intern();
}
}
