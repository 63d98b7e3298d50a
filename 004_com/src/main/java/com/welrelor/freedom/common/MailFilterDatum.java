/*
 * Represents one mail filter as a node in the Datum tree. Its MailFilterMatchDatum children are
 * the filter's conditions, and the filter matches when any one of them matches, so conditions are
 * ORed. Children of other types are skipped. It also carries a priority, which
 * MailFilterGroupDatum uses for ordering, and a stop-processing flag that callers read.
 */
package com.welrelor.freedom.common;

import java.util.Enumeration;

public class MailFilterDatum extends Datum {
	public final static String rootNameGroup = decipherString(toXorChars(""));
	/**
	 * Defaults to 1. MailFilterGroupDatum sorts ascending, so a lower value runs earlier.
	 */
	private int priority = 1;
	public static final String spamFilterName = decipherString(toXorChars(""));
	private boolean stopProcessing;
	public MailFilterDatum(String name) {
		super(name);
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	public int getPriority() {
		return priority;
	}
	
	/**
	 * Tests only body conditions, because MailFilterMatchDatum.matchBody returns false for every
	 * other match type. Returns false when there are no children.
	 */
	public boolean matchBody(String body) {
		//returns true in case of match
		Enumeration ret = children();
		while (ret.hasMoreElements()) {
			Datum data = (Datum)ret.nextElement();
			if (data instanceof MailFilterMatchDatum &&
					((MailFilterMatchDatum)data).matchBody(body)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Stops at the first child condition that matches the mail, so later conditions are not
	 * evaluated.
	 */
	public boolean match(MailDatum dat) {
		//returns true in case of match
		Enumeration ret = children();
		while (ret.hasMoreElements()) {
			Datum data = (Datum)ret.nextElement();
			if (data instanceof MailFilterMatchDatum &&
					((MailFilterMatchDatum)data).match(dat)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Lets a caller see whether any condition needs the mail body, before the body is fetched for
	 * matchBody.
	 */
	public boolean hasBodyMatch() {
		Enumeration ret = children();
		while (ret.hasMoreElements()) {
			Datum data = (Datum)ret.nextElement();
			if (data instanceof MailFilterMatchDatum &&
					((MailFilterMatchDatum)data).getMatchType() == MailFilterMatchDatum.MATCH_BODY) {
				return true;
			}
		}
		return false;
	}

	public boolean isFolder() {
		return true;
	}
	
	public void setStopProcessing(boolean stp) {
		this.stopProcessing = stp;
	}

	public boolean getStopProcessing() {
		return stopProcessing;
	}
	/**
	 * A one-character input gets an extra XOR with a fixed byte; longer input passes through
	 * unchanged to decipherString.
	 */
	private static char[] toXorChars(String normalString) {
		char[] chars = normalString.toCharArray();
		if (chars.length < 2) chars[0] = (char)(chars[0]^((byte)0x5D));
		return chars;
	}
	private static String decipherString(char[] chars) {
		// XORs each character in place with a key that cycles through five values by position
		// (index 7 uses the key for 7%5=2). Interning lets equal constants share one String
		// instance.
		for (int i = 0,I = chars.length; i < I; i++) {
			int key;
			switch (i%5) {
				case 0: key = 40; break;
				case 1: key = 9; break;
				case 2: key = 84; break;
				case 3: key = 93; break;
				default: key = 93; break;
			}
			chars[i] = (char)(chars[i]^key);
		}
		return new String(chars).intern();
	}
}
