/*
 * Body of a grid that holds the row counter. Its nested GridBodyRow tags read the counter for
 * numbering and parity, and increment it after each row.
 */
package com.valnorel.jsp.templatetags;

public class GridBody extends DNTemplateTag{
	/**
	 * Package-visible so GridBodyRow can read and increment it directly; as an int field it starts
	 * at 0.
	 */
	int rowNumber;
	protected String getStartTemplateId() {
		return encodedStrings[0];
	}

	protected String getEndTemplateId() {
		return encodedStrings[1];
	}

	private static String[] encodedStrings = {decodeString(decodeChars("")),decodeString(decodeChars(""))};

	private static char[] decodeChars(String str){
		char[] chars=str.toCharArray();
		if(chars.length<2){
			return new char[]{(char)(chars[0]^'9')};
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
				case 0:yield '2';
				case 1:yield 'd';
				case 2:yield 'N';
				case 3:yield '8';
				default:yield '9';
			}));
		}
		return new String(chars).intern();
	}

}
