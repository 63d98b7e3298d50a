/*
 * Template tag that passes its name and initialvalue attributes unchanged to addParameter under
 * keys strings[1] and strings[2], and reports strings[0] as its start template id.
 */
package com.valnorel.jsp.templatetags;

public class ColorPick extends DNTemplateTag {
    private static String[] strings = {xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars(""))};

     public  void setName(String name) {
        this.addParameter(strings[1],name);
    }

    public  void setInitialvalue(String initialvalue) {
        this.addParameter(strings[2],initialvalue);
    }

    protected String getStartTemplateId() {
        return strings[0];
    }
private static char[] toXorChars(String v){
	// A one-char input is XORed with 43 here and again with 41 at index 0 in xorDecode.
	char[] ca = v.toCharArray();
    if (ca.length < 2) {
    	// single-character strings get an extra XOR
    	ca[0] ^= 43; 
    }
    return ca;
}
private static String xorDecode(char[] ca) {
	for (int i = 0, len=ca.length; i<len; i++){
		ca[i] = (char) (ca[i] ^ (i % 5 == 0 ? 41 : i % 5 == 1 ? 123 : i % 5 == 2 ? 38 : i % 5 == 3 ? 37 : 43));
	}
	return new String(ca).intern();
}
}
