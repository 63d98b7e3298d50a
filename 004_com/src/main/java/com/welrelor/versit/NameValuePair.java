/*
 * Parameter of a content line holding an optional name and a value. toString gives "name=value",
 * or just the value when the name is null, which matches how ContentLine.writeTo prints
 * parameters. The public constants are built when the class loads, through xorDecode.
 */
package com.welrelor.versit;

import java.io.Serializable;

/** Represents a name/value pair. */
public class NameValuePair extends Parameter {
	public static final String DEFAULT_NAME;
	public static final String DEFAULT_VALUE = xorDecode(toCharArrayXor(""));
	public static final String NAME_KEY = xorDecode(toCharArrayXor(""));
	public static final String VALUE_KEY = xorDecode(toCharArrayXor(""));

	static {
		// Runs after the three field initializers above, following the textual order of static
		// initialization.
		DEFAULT_NAME = xorDecode(toCharArrayXor("")); }

	/**
	 * Gives an unnamed parameter, used by ContentLine.addValue.
	 */
	public NameValuePair(String value) {
		this(null, value); }

	public NameValuePair(String name, String value) {
		super(name, value); }

	public String getName() {
		return name; }

	public String getValue() {
		return value; }

	/**
	 * For example, ("TYPE", "WORK") gives "TYPE=WORK" and (null, "WORK") gives "WORK"; a null
	 * value prints as "null".
	 */
	public String toString() {
		if (this.name == null)
			return value;
		return name + '=' + value; }


	private static char[] toCharArrayXor(String str) {
		char[] chars = str.toCharArray();
		if (chars.length < 2)
			chars[0] = (char) ((int) chars[0] ^ '\016'); 
		return chars;
		}

	// Restores a string stored in scrambled form.
	private static String xorDecode(char[] chars) {
		char key;
		// Same position-mod-5 key cycle as the other versit classes, with this class's own keys;
		// the result is interned.
		for(int j = 0, len = chars.length; j < len; j++) {
			key = '\016';
			switch(j % 5) {
				case 0:
					key = '_';
					break;
				case 1:
					key = ',';
					break;
				case 2:
					key = '\032';
					break;
				case 3:
					key = 'F';
					break;
				}
			chars[j] = (char) ((int) chars[j] ^ (int) key); }
		return new String(chars).intern();
		}

}
