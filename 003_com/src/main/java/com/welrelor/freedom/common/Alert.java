/*
 * Carries one alert (a numeric type, a title and an arbitrary payload) plus a fixed service name
 * built at class load.
 */
package com.welrelor.freedom.common;

public class Alert {

	/**
	 * Values for the type field; setType itself accepts any int.
	 */
	public static final int TYPE_NEW_EMAIL = 1;
	public static final int TYPE_SYSTEM_EVENT = 2;

	public static final String serviceName = unscrambleToString(toScrambledChars(""));
	private int type;
	private String title;
	private Object data;


	public Alert(int type, String subject, Object data) {
		setType(type);
		setTitle(subject);
		setData(data);
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	/**
	 * Prints only the payload's text, so data must be non-null when an alert is printed.
	 */
	@Override
	public String toString() {
		return getData().toString();
	}
	
	private static char[] toScrambledChars(String chars) {
		char[] ar = chars.toCharArray();
		if (ar.length < 2) {
			ar[0] = (char)(ar[0] ^ 63);
		}
		return ar;
	}


	/**
	 * XORs each char with a mask chosen by position modulo 5 (96, 41, 96, 4, 63), then interns the
	 * result; toScrambledChars XORs a one-character input with 63 first.
	 */
	private static String unscrambleToString(char[] chars) {
		char[] r = chars;
		char mask;
		int len = r.length;
		for (int i = 0 ; i < len ; i++) {
			char c = r[i];
			switch (i % 5) {
				case 0:
					mask = 96;
					break;
				case 1:
					mask = 41;
					break;
				case 2:
					mask = 96;
					break;
				case 3:
					mask = 4;
					break;
				default:
					mask = 63;
					break;
			}
			c = (char)(c ^ mask);
			r[i] = c;
		}
		return new String(r).intern();
	}


}
