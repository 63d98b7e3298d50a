/*
 * Template tag whose start template id is strings[0] and whose customPage attribute goes to
 * addParameter unchanged under key strings[1]; the table is built once at class load.
 */
package com.valnorel.jsp.templatetags;

public class BlockNavigation extends DNTemplateTag{
    private static String[] strings = {xorDecode(toXorChars("")), xorDecode(toXorChars(""))};


    protected String getStartTemplateId() {
        return strings[0];
    }

    public void setCustomPage(String customPage){
        this.addParameter(strings[1],customPage);
    }
private static char[] toXorChars(String v){
	char[] ca = v.toCharArray();
    if (ca.length < 2) {
    	// single-character strings get an extra XOR
    	ca[0] ^= 42; 
    }
    return ca;
}
private static String xorDecode(char[] ca) {
	for (int i = 0, len=ca.length; i<len; i++){
		// The key repeats every five chars, chosen by the index modulo 5.
		ca[i] = (char) (ca[i] ^ (i % 5 == 0 ? 125 : i % 5 == 1 ? 91 : i % 5 == 2 ? 61 : i % 5 == 3 ? 29 : 42));
	}
	return new String(ca).intern();
}
}
