/*
 * One condition of a mail filter, made of a match type code, a search text and an optional
 * negation flag. match uses the type to pick a field of the mail and passes it to checkFieldMatch,
 * which does a case-insensitive substring test and flips the result when negation is set.
 * MATCH_ALWAYS skips the test and negation and always answers true. matchBody runs the same test
 * on a body text supplied by the caller, but only for MATCH_BODY conditions.
 */
package com.welrelor.freedom.common;

import com.welrelor.util.StringUtils;

public class MailFilterMatchDatum extends Datum {

    /**
     * Match type codes read by match and matchBody. A code outside 0 to 7 makes match throw.
     */
    public static final int MATCH_FROM = 0;
    public static final int MATCH_TO_CC = 1;
    public static final int MATCH_SUBJECT = 2;
    public static final int MATCH_BODY = 3;
    public static final int MATCH_HEADER = 4;
    public static final int MATCH_TO = 5;
    public static final int MATCH_CC = 6;
    public static final int MATCH_ALWAYS = 7;
    private String matchString;

    private int matchType;
    private boolean negateCondition;

    private static String errorPrefix = unscrambleString(toScrambledChars(""));

    public MailFilterMatchDatum(String matchString, int matchType) {
        this(matchString, matchType, false);
    }

    public MailFilterMatchDatum(String matchString, int matchType, boolean negateCondition) {
        // The node name joins the creation time in milliseconds, the type and the search text. For
        // example, type 2 and "invoice" give "<millis>_2_invoice". Two conditions created in the
        // same millisecond with the same type and text therefore get equal names.
        super(Long.toString(System.currentTimeMillis()) + '_' + matchType + '_' + matchString);
        this.matchString = matchString;
        this.matchType = matchType;
        this.negateCondition = negateCondition;
    }

    /**
     * If this filter doesn't work on body then always return false (i.e.
     * does not match).
     */
    public boolean matchBody(String body) {
        // A null body counts as empty, and matchString must be non-null. For any type other than
        // MATCH_BODY the answer is false even when negateCondition is set, which differs from
        // checkFieldMatch.
        if (matchType == MATCH_BODY) {
            boolean matched = StringUtils.nullToEmpty(body).toLowerCase().indexOf(matchString.toLowerCase()) != -1;
            return negateCondition ? !matched : matched;
        } else {
            return false;
        }
    }

    /**
     * Returns true if the mail matches this filter's condition.
     */
    public boolean match(MailDatum mail) {
        switch (matchType) {
        case MATCH_FROM:
            // Case-insensitive match in From header.
            return checkFieldMatch(mail.from);

        // True when either field contains the text. With negation set, each field is negated on
        // its own before the OR, so the result is true if either field lacks the text.
        case MATCH_TO_CC:
            // Case-insensitive match in To or CC headers
            return checkFieldMatch(mail.to) || checkFieldMatch(mail.cc);

        case MATCH_SUBJECT:
            // Case-insensitive match in Subject header
            return checkFieldMatch(mail.object);

        case MATCH_BODY:
            // Case-insensitive match.
            return checkFieldMatch(mail.message);

        case MATCH_HEADER:
            // Case-insensitive match.
            return checkFieldMatch(mail.headers);

        case MATCH_TO:
            // Case-insensitive match
            return checkFieldMatch(mail.to);

        case MATCH_CC:
            // Case-insensitive match
            return checkFieldMatch(mail.cc);

        // Negation is not applied here.
        case MATCH_ALWAYS:
            return true;

        default:
            // Unknown type codes fail with a RuntimeException whose message ends with the code.
            throw new RuntimeException(errorPrefix + matchType);
        }
    }

    /**
     * Returns true if the given field (null counts as empty)
     * case-insensitively contains our match String.
     * If we have negateCondition set, will return the opposite.
     */
    private boolean checkFieldMatch(String field) {
        // Example: field "Re: Invoice 42" and match string "INVOICE" both lowercase to texts where
        // indexOf finds a hit, so matched is true, or false with negation. A null or empty field
        // only contains an empty match string.
        boolean matched = StringUtils.nullToEmpty(field).toLowerCase().indexOf(matchString.toLowerCase()) != -1;
        return negateCondition ? !matched : matched;
    }

    public int getMatchType() {
        return matchType;
    }

    /**
     * The setters change how later match calls behave but leave the node name fixed at
     * construction untouched.
     */
    public void setMatchType(int matchType) {
        this.matchType = matchType;
    }

    public void setMatchString(String matchString) {
        this.matchString = matchString;
    }

    public String getMatchString() {
        return matchString;
    }

    public boolean isNegateCondition() {
        return negateCondition;
    }

    public void setNegateCondition(boolean negateCondition) {
        this.negateCondition = negateCondition;
    }



	private static char[] toScrambledChars(String str) {
    	char[] result = str.toCharArray();
    	if ( result.length < 2 ) result[0]^=69;
    	return result;
    }
	
	private static String unscrambleString(char[] strs) {
  		int sc = 69;
  		for (int i = 0, len = strs.length; i < len; i++) {
  			char tmp = strs[i];
    		switch(i % 5) {
    		case 0: sc = 37; break;
    		case 1: sc = 114; break;
    		case 2: sc = 78; break;
    		case 3: sc = 71; break;
    		default: sc = 69;
    		}
    		strs[i] = (char)(tmp ^ sc);
    	}
    	return new String(strs).intern();
    }

}
