/*
 * Holds one filter condition: a match type that picks the mail field to test, and a string
 * searched for as a case-insensitive substring. A null field counts as empty text. match tests a
 * MailDatum, while matchBody tests body text supplied separately, for callers that fetch the body
 * later.
 */
package com.welrelor.freedom.common;

import com.welrelor.util.TextUtils;

public class MailFilterMatchDatum extends Datum {
	public static final int MATCH_FROM = 0;
	public static final int MATCH_TO_CC = 1;
	public static final int MATCH_SUBJECT = 2;
	public static final int MATCH_BODY = 3;
	public static final int MATCH_HEADER = 4;
	public static final int MATCH_TO = 5;
	public static final int MATCH_CC = 6;
	private String matchString;
	private int matchType;
	private static String matchTypeErrorPrefix = decipherString(toXorChars(""));
	public MailFilterMatchDatum(String matchString, int matchType) {
		// The node name joins the current millis, the type and the string, e.g. type 2 with "sale"
		// gives "<millis>_2_sale".
		super(Long.toString(System.currentTimeMillis())+'_'+
			matchType+'_'+matchString);
		this.matchString = matchString;
		this.matchType = matchType;
	}
	public boolean matchBody(String body) {
		// Returns false for any type other than MATCH_BODY, so a filter can test only its body
		// conditions.
		return (matchType == MATCH_BODY)? TextUtils.nullToEmpty(body).toLowerCase().indexOf(matchString.toLowerCase()) != -1 : false;
	}
	public boolean match(MailDatum dat) {
		// MATCH_TO_CC succeeds if either the to or the cc field contains the string. Any type not
		// listed throws a RuntimeException with the type appended to the message.
		switch (matchType) {
			case MATCH_FROM:
				return checkFieldMatch(dat.from);
			case MATCH_TO_CC:
				if (checkFieldMatch(dat.to)) return true;
				return checkFieldMatch(dat.cc);
			case MATCH_SUBJECT:
				return checkFieldMatch(dat.object);
			case MATCH_BODY:
				return checkFieldMatch(dat.message);
			case MATCH_HEADER:
				return checkFieldMatch(dat.headers);
			case MATCH_TO:
				return checkFieldMatch(dat.to);
			case MATCH_CC:
				return checkFieldMatch(dat.cc);
			default:
				throw new RuntimeException(matchTypeErrorPrefix+matchType);
		}
	}
	private boolean checkFieldMatch(String s) {
		// Both sides are lowercased, so "Sale" is found in "Big SALE today". An empty matchString
		// matches any field, because indexOf("") is 0.
		return TextUtils.nullToEmpty(s).toLowerCase().indexOf(matchString.toLowerCase()) != -1;
	}
	public int getMatchType() {
		return matchType;
	}
	public void setMatchType(int matchType) {
		this.matchType = matchType;
	}
	public void setMatchString(String matchString) {
		this.matchString = matchString;
	}
	public String getMatchString() {
		return matchString;
	}
	private static char[] toXorChars(String normalString) {
		char[] chars = normalString.toCharArray();
		if (chars.length < 2) chars[0] = (char)(chars[0]^((byte)0x2E));
		return chars;
	}
	private static String decipherString(char[] chars) {
		for (int i = 0,I = chars.length; i < I; i++) {
			int key;
			switch (i%5) {
				case 0: key = 69; break;
				case 1: key = 10; break;
				case 2: key = 114; break;
				case 3: key = 29; break;
				default: key = 46; break;
			}
			chars[i] = (char)(chars[i]^key);
		}
		return new String(chars).intern();
	}
}
