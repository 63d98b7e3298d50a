/*
 * Describes one sending identity: its name, sender and reply-to addresses, full name, signature,
 * description and certificate name. The six non-name fields round-trip through a TagCodec tag
 * string under fixed property keys. assign reads them from such a string, and toStringSet writes
 * back only the ones that are not null. The name is never part of the tag string, and it alone
 * decides sort order.
 */
package com.welrelor.freedom.common;

import com.welrelor.util.TagCodec;

import java.util.HashMap;
import java.util.Map;

public class MailIdentity implements Comparable {
	private String name;
	private String fullname;
	private String fromAddress;
	private String replyToAddress;
	private String signature;
	private String description;
	private String smimeFullCertName;
	public static final String SYSTEM_IDENTITY_NAME = decodeXor(toKeyedChars(""));
	private static final String PROP_SIGNATURE = decodeXor(toKeyedChars(""));
	private static final String PROP_REPLYTO_ADDRESS = decodeXor(toKeyedChars(""));
	private static final String PROP_FULL_NAME = decodeXor(toKeyedChars(""));
	private static final String PROP_FROM_ADDRESS = decodeXor(toKeyedChars(""));
	private static final String PROP_DESC = decodeXor(toKeyedChars(""));
	private static final String PROP_SMIME_FULLCERT_NAME = decodeXor(toKeyedChars(""));
	private static String fullNameSeparator = decodeXor(toKeyedChars(""));

	public MailIdentity(String name) {
		setName(name);
	}
	public void assign(String tagString) throws Exception {
		// Any key missing from the string sets its field to null, overwriting a value set earlier.
		Map tagMap = TagCodec.toMap(tagString);
		setFromAddress((String)tagMap.get(PROP_FROM_ADDRESS));
		setReplyToAddress((String)tagMap.get(PROP_REPLYTO_ADDRESS));
		setSignature((String)tagMap.get(PROP_SIGNATURE));
		setFullname((String)tagMap.get(PROP_FULL_NAME));
		setDescription((String)tagMap.get(PROP_DESC));
		setSmimeFullCertName((String)tagMap.get(PROP_SMIME_FULLCERT_NAME));
	}
	private void mput(Map map, String key, String value) {
		// Null values are left out of the map, so a field that was null stays absent from the tag
		// string, and assign turns it back into null.
		if (value != null) map.put(key, value);
	}
	public String toStringSet() throws Exception {
		Map map = new HashMap();
		mput(map, PROP_FROM_ADDRESS, getFromAddress());
		mput(map, PROP_REPLYTO_ADDRESS, getReplyToAddress());
		mput(map, PROP_SIGNATURE, getSignature());
		mput(map, PROP_FULL_NAME, getFullname());
		mput(map, PROP_DESC, getDescription());
		mput(map, PROP_SMIME_FULLCERT_NAME, getSmimeFullCertName());
		return TagCodec.putAll(null, map);
	}
	public String getSmimeFullCertName() {
		return smimeFullCertName;
	}
	public void setSmimeFullCertName(String smimeFullCertName) {
		this.smimeFullCertName = smimeFullCertName;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getFromAddress() {
		return fromAddress;
	}
	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}
	public String getReplyToAddress() {
		return replyToAddress;
	}
	public void setReplyToAddress(String replyToAddress) {
		this.replyToAddress = replyToAddress;
	}
	public String getSignature() {
		return signature;
	}
	public void setSignature(String signature) {
		this.signature = signature;
	}
	// full name followed by the from address
	public String getFullNameAndAddress() {
		// Joins full name, separator and from address in that order.
		return getFullname()+fullNameSeparator+getFromAddress()+"";
	}
	// sorting a list of identity with this method one gets
	// a list ordered by name
	public int compareTo(Object identity2) {
		MailIdentity ii2 = (MailIdentity)identity2;
		// Uses case-sensitive String order, e.g. "Work" sorts before "home" because uppercase
		// letters come first.
		return getName().compareTo(ii2.getName());
	}
	public String getFullname() {
		return fullname;
	}
	public void setFullname(String fullname) {
		this.fullname = fullname;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	private static char[] toKeyedChars(String normalString) {
		char[] chars = normalString.toCharArray();
		if (chars.length < 2) chars[0] = (char)(chars[0]^((byte)0x14));
		return chars;
	}
	private static String decodeXor(char[] chars) {
		for (int i = 0,I = chars.length; i < I; i++) {
			int key;
			switch (i%5) {
				case 0: key = 104; break;
				case 1: key = 85; break;
				case 2: key = 75; break;
				case 3: key = 78; break;
				default: key = 20; break;
			}
			chars[i] = (char)(chars[i]^key);
		}
		return new String(chars).intern();
	}
}
