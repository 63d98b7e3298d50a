/*
 * ACL datum for a mailing list that adds one allow-members flag to the base entries. The flag is
 * read from an ACL string by asking TagCodec whether the string contains the flag's token.
 * buildACLList writes it back by appending that token when the flag is set.
 */
package com.welrelor.freedom.common;

import com.welrelor.util.TagCodec;

import java.util.List;

public class MailingListACLDatum extends ACLDatum {
	private boolean allowMembers;
	private static String allowMembersName = decodeString(decodeChars(""));
	
	public MailingListACLDatum() {
		super();
	}
	/**
	 * Copying from a plain ACLDatum leaves allowMembers at its default of false.
	 */
	public MailingListACLDatum(ACLDatum datum) {
		super(datum);
	}
	public boolean getAllowMembers() {
		return allowMembers;
	}
	public void setAllowMembers(boolean allowMembers) {
		this.allowMembers = allowMembers;
	}
	public MailingListACLDatum(String ACLString) throws Exception {
		super(ACLString);
		// Runs after the base constructor has parsed the same string.
		setAllowMembers(TagCodec.containsValue(ACLString, allowMembersName));
	}
	protected void buildACLList(List ACLList) throws Exception {
		// The base entries are added first, then the allow-members token when the flag is true.
		super.buildACLList(ACLList);
		if (getAllowMembers()) ACLList.add(allowMembersName);
	}
	private static char[] decodeChars(String normalString) {
		char[] chars = normalString.toCharArray();
		if (chars.length < 2) chars[0] = (char)(chars[0]^((byte)0x72));
		return chars;
	}
	private static String decodeString(char[] chars) {
		for (int i = 0,I = chars.length; i < I; i++) {
			int key;
			switch (i%5) {
				case 0: key = 88; break;
				case 1: key = 71; break;
				case 2: key = 99; break;
				case 3: key = 47; break;
				default: key = 114; break;
			}
			chars[i] = (char)(chars[i]^key);
		}
		return new String(chars).intern();
	}
}
