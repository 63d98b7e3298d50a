package com.valnorel.jsp.templatetags;

/**
 * Dialog button with default text and image.
 */
public class CancelButton extends DialogButton {
    private static String[] strings = {xorDecode(toXorChars("")), xorDecode(toXorChars(""))};

    protected void initDefaultParameters(){
        // set defaults
        setText(strings[1]);
        setImage(strings[0]);
    }
private static char[] toXorChars(String v){
	char[] ca = v.toCharArray();
    if (ca.length < 2) {
    	// single-character strings get an extra XOR
    	ca[0] ^= 80; 
    }
    return ca;
}
private static String xorDecode(char[] ca) {
	for (int i = 0, len=ca.length; i<len; i++){
		ca[i] = (char) (ca[i] ^ (i % 5 == 0 ? 20 : i % 5 == 1 ? 30 : i % 5 == 2 ? 62 : i % 5 == 3 ? 112 : 80));
	}
	return new String(ca).intern();
}
}
