/*
 * Describes an attachment by id, name, owning datum name and the datum's id path, with a fixed
 * icon path and service name built at class load. Attachments sort by name, ignoring case.
 */
package com.welrelor.freedom.common;

import java.io.Serializable;

public class Attachment implements Serializable, Comparable {

	public long id;
	public String name;
	public long[] idPath;
	public String datumName;
	public String cid;
	public String charset;

	public static final String serviceName;

	static {
		serviceName = unscrambleToString(toScrambledChars(
			""));
	}
	private static String iconPath = unscrambleToString(toScrambledChars(
		""));

	public Attachment(long id, String name, String datumName) {
		this.id = id;
		this.name = name;
		this.datumName = datumName;
	}
	
	/**
	 * The id is 0, and datumName is copied from the name field set on the previous line, so both
	 * hold the datum's name.
	 */
	public Attachment(Datum datum) {
		this.id = 0;
		this.name = datum.getName();
		this.datumName = name;
		this.idPath = datum.getIdPath();
	}

	public String getIconResourcePath() {
		return iconPath;
	}
	
	/**
	 * Always true for this class.
	 */
	public boolean isVisible() {
		return true;
	}
	
	/**
	 * Orders by lowercased name, so "b.txt" sorts before "C.txt". Both names must be non-null, and
	 * the argument must be an Attachment.
	 */
	public int compareTo(Object obj) {
		return name.toLowerCase().compareTo(
			((Attachment)obj).name.toLowerCase());
	}

	private static char[] toScrambledChars(String chars) {
		char[] ar = chars.toCharArray();
		if (ar.length < 2) {
			ar[0] = (char)(ar[0] ^ 89);
		}
		return ar;
	}

	/**
	 * XORs each char with a mask chosen by position modulo 5 (62, 44, 72, 127, 89), then interns
	 * the result; toScrambledChars XORs a one-character input with 89 first.
	 */
	private static String unscrambleToString(char[] chars) {
		char[] r = chars;
		char mask;
		int len = r.length;
		for (int i = 0 ; i < len ; i++) {
			char c = r[i];
			switch (i % 5) {
				case 0:
					mask = 62;
					break;
				case 1:
					mask = 44;
					break;
				case 2:
					mask = 72;
					break;
				case 3:
					mask = 127;
					break;
				default:
					mask = 89;
					break;
			}
			c = (char)(c ^ mask);
			r[i] = c;
		}
		return new String(r).intern();
	}

}
