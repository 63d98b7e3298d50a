package com.welrelor.versit;

import java.io.Serializable;

/**
 * The Class NameValuePair. Represents a Parameter or Value within an RFC822 Property line (i.e: within
 * a ContentLine). This class will consider whatever text is present before an equal sign as the "name",
 * and everything after the equals sign as the "value".
 */
public class NameValuePair implements Serializable {

	/**
	 * The name or prefix of this parameter.
	 */
	String name;
	
	/**
	 * The value for this parameter.
	 */
	String value;

	public static final String MARKER_C = fromMaskedChars(toMaskedChars(""));
	
	public static final String MARKER_D = fromMaskedChars(toMaskedChars(""));
	
	public static final String MARKER_E = fromMaskedChars(toMaskedChars(""));
	
	public static final String MARKER_F = fromMaskedChars(toMaskedChars(""));
	

	/**
	 * Instantiates a new name value pair.
	 *
	 * @param val the val
	 */
	public NameValuePair(String val) {
		this(null, val);
	}

	/**
	 * Instantiates a new name value pair.
	 *
	 * @param nam the nam
	 * @param val the val
	 */
	public NameValuePair(String nam, String val) {
		name = nam;
		value = val;
	}

	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the value.
	 *
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		if (name == null)
			return value;
		return name + '=' + value;
	}
	
	/**
	 * To chars.
	 * @param str the str
	 * @return the char[]
	 */
	private static char[] toMaskedChars(String str){
		char[] chars = str.toCharArray();
		if(chars.length<2){
			chars[0]^=95;
		}
		return chars;
	}
	
	/**
	 * From chars.
	 * @param chars the chars
	 * @return the string
	 */
	private static String fromMaskedChars(char[] chars){
		int length = chars.length;
		char[] str=chars;
		for(int x=0;x<length;x++){
			str[x]=(char)(str[x]^(x%5==0?2:x%5==1?98:x%5==2?25:x%5==3?68:95));
			length=length;
		}
		return new String(str).intern();
	}

}
