/*
 * An ACL entry for a mailing list that adds one flag, allowMembers, to what ACLDatum holds. In the
 * tagged list the flag is a presence-only key. The string constructor sets the flag true when the
 * key is present, and buildACLList appends the key after the parent's entries only when the flag
 * is true.
 */
package com.welrelor.freedom.common;

import com.welrelor.util.TaggedListCodec;

import java.util.List;

public class MailingListACLDatum extends ACLDatum {

    private boolean allowMembers;


    private static String allowMembersKey = unscrambleToString(toScrambledChars(""));

    public MailingListACLDatum() {
    }

    /**
     * Copies a plain ACLDatum, and allowMembers starts false.
     */
    public MailingListACLDatum(ACLDatum aclDatum) {
        super(aclDatum);
    }

    public boolean getAllowMembers() {
        return allowMembers;
    }


    public void setAllowMembers(boolean allowMembers) {
        this.allowMembers = allowMembers;
    }

    public MailingListACLDatum(String taggedField) throws Exception {
        super(taggedField);
        // The parent constructor parses the same string first, and then only the presence of the
        // key decides the flag.
        setAllowMembers(TaggedListCodec.contains(taggedField, allowMembersKey));
    }

    @Override
    protected void buildACLList(List l) throws Exception {
        // The parent's entries go in first, so the members key, when present, comes last in the
        // list.
        super.buildACLList(l);
        if (getAllowMembers()) {
            l.add(allowMembersKey);
        }
    }




	private static char[] toScrambledChars(String str) {
    	char[] result = str.toCharArray();
    	if ( result.length < 2 ) result[0]^=79;
    	return result;
    }
	
	/**
	 * Each character is XORed with a key chosen by its position modulo 5, and the result is
	 * interned.
	 */
	private static String unscrambleToString(char[] strs) {
  		int sc = 79;
  		for (int i = 0, len = strs.length; i < len; i++) {
  			char tmp = strs[i];
    		switch(i % 5) {
    		case 0: sc = 50; break;
    		case 1: sc = 75; break;
    		case 2: sc = 87; break;
    		case 3: sc = 17; break;
    		default: sc = 79;
    		}
    		strs[i] = (char)(tmp ^ sc);
    	}
    	return new String(strs).intern();
    }

}
