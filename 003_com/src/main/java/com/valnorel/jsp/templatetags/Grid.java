/*
 * Grid tag that forwards each attribute straight to a template parameter stored under a fixed
 * table key. Its own default is a name.
 */
package com.valnorel.jsp.templatetags;

public class Grid extends DNTemplateTag {


	/**
	 * Package-private, so only code in this package can flag a heading. It stores a fixed table
	 * value rather than a caller argument.
	 */
	void setHasHeading(){
		addParameter(encodedStrings[4],encodedStrings[3]);
	}

	public void setSelectionFormName(String name) {
		addParameter(encodedStrings[5],name);
	}

	public void setSelectionMode(String selectionMode) {
		addParameter(encodedStrings[6],selectionMode);
	}

	public void setEnableScrolling(String enableScrolling) {
		addParameter(encodedStrings[1],enableScrolling);
	}

	public void setName(String name) {
		addParameter(encodedStrings[0],name);
	}

	public void setFullRowToggle(String enabled) {
		addParameter(encodedStrings[2],enabled);
	}

	/**
	 * Supplies the name through setName, the same path the name attribute takes.
	 */
	protected void initDefaultParameters(){
		setName("");
	}

	private static String[] encodedStrings = {decodeString(decodeChars("")),decodeString(decodeChars("")),
			decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),
			decodeString(decodeChars("")),decodeString(decodeChars(""))};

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
				case 0:yield 0x16;
				case 1:yield '\n';
				case 2:yield 's';
				case 3:yield '!';
				default:yield 0x1f;
			}));
		}
		return new String(chars).intern();
	}

}
