/*
 * Button variant that only supplies its own start template id, taken from a static string built
 * once when the class loads.
 */
package com.valnorel.jsp.templatetags;

public class DialogButton extends com.valnorel.jsp.templatetags.Button{
	private static String encodedString = decodeString(decodeChars(""));
	protected String getStartTemplateId() {
		return encodedString;
	}

	/**
	 * Short input maps to a single XORed char; longer input is returned as is.
	 */
	private static char[] decodeChars(String str){
		char[] chars=str.toCharArray();
		if(chars.length<2){
			return new char[]{(char)(chars[0]^'7')};
 		} else {
			return chars;
		}
	}
	// XORs each char with a repeating five-value key
	private static String decodeString(char[] chars){
		chars=chars;
		int len=chars.length;
		for(int i=0;i<len;i++){
			chars[i]= (char)(chars[i]^(switch(i%5){
				case 0:yield 0x1c;
				case 1:yield '(';
				case 2:yield '!';
				case 3:yield 'B';
				default:yield '7';
			}));
		}
		return new String(chars).intern();
	}

}
