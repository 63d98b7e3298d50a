/*
 * Pairs an int parsed from one string with another string.
 */
package com.tortezo;

public class TaggedValue {

	public int number;
	public String text;

	public TaggedValue(String _taggedValue, String _untaggedValue) {
		number = Integer.parseInt(_taggedValue);
		text = _untaggedValue;
	}

}
