/*
 * A sender identity holding a name, from and reply-to addresses, a signature, a full name, a
 * description and an S/MIME certificate name. toStringSet packs the non-null fields into one
 * tagged-list string through TaggedListCodec, keyed by fixed property names, and assign reads such
 * a string back into the fields. The name is not part of that string; it comes from the
 * constructor or setName. Identities compare and sort by name.
 */
package com.welrelor.freedom.common;

import com.welrelor.util.TaggedListCodec;

import java.util.HashMap;
import java.util.Map;

public class MailIdentity implements Comparable {
    private String name;
    private String fromAddress;
    private String replyToAddress;
    private String signature;
    private String fullname;
    private String description;
    private String smimeFullCertName;
    /**
     * Put between the full name and the from address by getFullNameAndAddress.
     */
    private static String separator = decodeXor(toXorChars(""));
    public static final String SYSTEM_IDENTITY_NAME = decodeXor(toXorChars(""));

    private static final String PROP_SIGNATURE = decodeXor(toXorChars(""));
    private static final String PROP_DESC = decodeXor(toXorChars(""));
    private static final String PROP_SMIME_FULLCERT_NAME = decodeXor(toXorChars(""));
    private static final String PROP_REPLYTO_ADDRESS = decodeXor(toXorChars(""));
    private static final String PROP_FROM_ADDRESS = decodeXor(toXorChars(""));
    private static final String PROP_FULL_NAME = decodeXor(toXorChars(""));

    public MailIdentity(String name) {
        setName(name);
    }

    /**
     * Every listed field is overwritten. A key with no entry in the parsed map sets its field to
     * null instead of keeping the old value. The name is left untouched.
     */
    public void assign(String strSet) throws Exception {
        Map map = TaggedListCodec.toMap(strSet);
        setFromAddress((String) map.get(PROP_FROM_ADDRESS));
        setReplyToAddress((String) map.get(PROP_REPLYTO_ADDRESS));
        setSignature((String) map.get(PROP_SIGNATURE));
        setFullname((String) map.get(PROP_FULL_NAME));
        setDescription((String) map.get(PROP_DESC));
        setSmimeFullCertName((String) map.get(PROP_SMIME_FULLCERT_NAME));
    }

    /**
     * Null values are skipped, so toStringSet leaves unset fields out, and assign later restores
     * them as null.
     */
    private void mput(Map map, String key, String val) {
        if (val != null) {
            map.put(key, val);
        }
    }

    public String getSmimeFullCertName() {
        return this.smimeFullCertName;
    }

    public void setSmimeFullCertName(String smimeFullCertName) {
        this.smimeFullCertName = smimeFullCertName;
    }

    public String toStringSet() throws Exception {
        Map map = new HashMap();
        mput(map, PROP_FROM_ADDRESS, getFromAddress());
        mput(map, PROP_REPLYTO_ADDRESS, getReplyToAddress());
        mput(map, PROP_SIGNATURE, getSignature());
        mput(map, PROP_FULL_NAME, getFullname());
        mput(map, PROP_DESC, getDescription());
        mput(map, PROP_SMIME_FULLCERT_NAME, getSmimeFullCertName());
        return TaggedListCodec.putAll(null, map);
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFromAddress() {
        return this.fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public String getReplyToAddress() {
        return this.replyToAddress;
    }

    public void setReplyToAddress(String replyToAddress) {
        this.replyToAddress = replyToAddress;
    }

    public String getSignature() {
        return this.signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getFullNameAndAddress() {
        // String concatenation turns a null part into "null", so an identity with no full name
        // yields text that begins with "null".
        return getFullname() + separator + getFromAddress() + "";
    }

    @Override // java.lang.Comparable
    public int compareTo(Object o) {
        MailIdentity mi = (MailIdentity) o;
        return getName().compareTo(mi.getName());
    }

    public String getFullname() {
        return this.fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }



	private static char[] toXorChars(String str) {
    	char[] result = str.toCharArray();
    	if ( result.length < 2 ) result[0]^=32;
    	return result;
    }

	/**
	 * Each character is XORed with a key chosen by its position modulo 5, and the result is
	 * interned.
	 */
	private static String decodeXor(char[] strs) {
  		int sc = 32;
  		for (int i = 0, len = strs.length; i < len; i++) {
  			char tmp = strs[i];
    		switch(i % 5) {
    		case 0: sc = 96; break;
    		case 1: sc = 46; break;
    		case 2: sc = 66; break;
    		case 3: sc = 63; break;
    		default: sc = 32;
    		}
    		strs[i] = (char)(tmp ^ sc);
    	}
 		return new String(strs).intern();
	}
}
