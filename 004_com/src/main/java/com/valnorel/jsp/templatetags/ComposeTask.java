/*
 * Variant of ComposeEvent that replaces only the bean name with its own string; the template id,
 * parameters and target frame handling are all inherited.
 */
package com.valnorel.jsp.templatetags;

public class ComposeTask extends ComposeEvent {

    private static String string = xorDecode(toXorChars(""));

    protected String getBeanName(){
        return string;
    }
private static char[] toXorChars(String v){
	char[] ca = v.toCharArray();
    if (ca.length < 2) {
    	// single-character strings get an extra XOR
    	ca[0] ^= 48; 
    }
    return ca;
}
private static String xorDecode(char[] ca) {
	for (int i = 0, len=ca.length; i<len; i++){
		ca[i] = (char) (ca[i] ^ (i % 5 == 0 ? 91 : i % 5 == 1 ? 55 : i % 5 == 2 ? 103 : i % 5 == 3 ? 23 : 48));
	}
	return new String(ca).intern();
}
}
