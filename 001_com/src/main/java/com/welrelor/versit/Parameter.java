/*
 * Holds one parameter of a property line, either a name with a value or a bare value whose name is
 * null; toString renders name=value or just the value, as it is written into the line.
 */
package com.welrelor.versit;

import java.io.Serializable;

public class Parameter implements Serializable {
	public static final String ENCODING_7BIT = "7BIT";
	public static final String ENCODING_8BIT = "8BIT";
	public static final String ENCODING_QUOTED_PRINTABLE = "QUOTED-PRINTABLE";
	public static final String ENCODING_BASE64 = "BASE64";

	String value;
	String name;

	public String toString() {
		if (name == null) return value;
		return name + '=' + value;
	}
	public String getValue() {
		return value;
	}
	public String getName() {
		return name;
	}

	public Parameter(String name, String value) {
		this.name = name;
		this.value = value;
	}
	// a parameter with a value only and no name
	public Parameter(String value) {
		this(null, value);
	}
}
