/*
 * MenuSub whose start and end template ids come from a two-entry static table. The start id is
 * entry 1 and the end id is entry 0.
 */
package com.valnorel.jsp.templatetags;

public class DialogButtons extends MenuSub{
	protected String getStartTemplateId() {
		return encodedStrings[1];
	}

	protected String getEndTemplateId() {
		return encodedStrings[0];
	}

	private static String[] encodedStrings = {decodeString(decodeChars("")),decodeString(decodeChars(""))};

	/**
	 * Short input maps to a single XORed char; longer input is returned as is.
	 */
	private static char[] decodeChars(String str){
		char[] chars=str.toCharArray();
		if(chars.length<2){
			return new char[]{(char)(chars[0]^'\037')};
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
				case 0:yield 'Y';
				case 1:yield 'u';
				case 2:yield 'E';
				case 3:yield 'B';
				default:yield 0x1f;
			}));
		}
		return new String(chars).intern();
	}

}
