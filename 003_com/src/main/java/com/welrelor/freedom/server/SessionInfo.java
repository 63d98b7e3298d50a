/*
 * Holds one session's settings as five plain fields with getters and setters, plus four public
 * string constants computed once at class initialization through the XOR helpers below.
 */
package com.welrelor.freedom.server;

public class SessionInfo {
	/**
	 * The fields are package-private, so code in this package can read and set them without the
	 * accessors.
	 */
	boolean enabled;
	String name;
	String description;
	String address;
	String token;
	public static final String primaryConstant ;
	public static final String secondaryConstant ;
	public static final String tertiaryConstant = fromXorChars(toXorChars(""));
	public static final String quaternaryConstant ;

	static {
	  // Static initializers run in textual order, so tertiaryConstant is set first and these three
	  // follow in the order shown; each final field is assigned exactly once.
	  secondaryConstant  = fromXorChars(toXorChars(""));
	  quaternaryConstant = fromXorChars(toXorChars(""));
	  primaryConstant    = fromXorChars(toXorChars(""));
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	private static char[] toXorChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] = (char) (chars[0] ^ 0x7e);
		}
		return chars;
	}

	private static String fromXorChars(char[] chars) {
		char m;
		char[] buffer = chars;
		for (int i = 0, l = chars.length; i < l; i++) {
			switch (i % 5) {
				case 0 : m = 0x0f ; break;
				case 1 : m = 0x31 ; break;
				case 2 : m = 0x01 ; break;
				case 3 : m = 0x42 ; break;
				default: m = 0x7e;
			}
			buffer[i] = (char) (buffer[i] ^ m);
		}
		return new String(buffer).intern();
	}
}
