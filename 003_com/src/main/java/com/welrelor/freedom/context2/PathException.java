package com.welrelor.freedom.context2;

import java.io.IOException;

public class PathException extends IOException {
	/**
	 * This field is public and mutable, so callers can read the failing path without parsing the
	 * message.
	 */
	public String path;

	private static String message = toText( toChars( "" ) );

	public PathException(String path) {
		super(message + path + "");
		this.path = path;
	}

	private static char[] toChars( String s ) {
		char[] c = s.toCharArray(); if (c.length < 2) { c[0] ^= 0x5A; } return c;
	}

	private static String toText( char[] c ) {
		for (int i=0,l=c.length; i<l; i++) {
			switch(i%5) {
				case 0: c[i] ^= 0x38; break;
				case 1: c[i] ^= 0x18; break;
				case 2: c[i] ^= 0x0E; break;
				case 3: c[i] ^= 0x3A; break;
				default: c[i] ^= 0x5A; break;
			}
		}
		return new String(c).intern();
	}
}
