/*
 * Concrete Button that supplies only the start template id, a single string built once at class
 * load; every attribute setter and the bean name come from Button.
 */
package com.valnorel.jsp.templatetags;

public class CommandButton extends Button{
    private static String string = xorDecode(toXorChars(""));
    protected String getStartTemplateId() {
        return string;
    }
private static char[] toXorChars(String v){
	char[] ca = v.toCharArray();
    if (ca.length < 2) {
    	// single-character strings get an extra XOR
    	ca[0] ^= 75; 
    }
    return ca;
}
private static String xorDecode(char[] ca) {
	for (int i = 0, len=ca.length; i<len; i++){
		ca[i] = (char) (ca[i] ^ (i % 5 == 0 ? 26 : i % 5 == 1 ? 40 : i % 5 == 2 ? 17 : i % 5 == 3 ? 79 : 75));
	}
	return new String(ca).intern();
}
}
