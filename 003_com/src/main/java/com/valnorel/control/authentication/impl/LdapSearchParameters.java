/*
 * Holds the settings for one LDAP search: the branch to search under, a community suggested for
 * users created on the fly, the user's domain and a set of attribute filters. When no domain is
 * given, the constructor derives one from the branch by reading tokens in key/value pairs and
 * joining the values of matching keys with dots. Callers add filters one at a time with
 * addAttributeFilter, and getAttributeFiltersAsString then joins them into one string. The static
 * strings table supplies the delimiters and the key used by both steps.
 */
package com.valnorel.control.authentication.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

class LdapSearchParameters {

    /**
     * Branch the search runs under; it is also what the constructor parses a domain from when none
     * is supplied.
     */
    String ldapBranch;
    
    /**
     * Used if auto creating new users.
     */
    String suggestedCommunityForAutoCreation;
    
    /**
     * Can be configured manually.
     */
    String domain;
    
    /**
     * Map of String->String.
     */
    Map attributeFilters;
    
    LdapSearchParameters(final String ldapBranch, final String suggestedCommunityForAutoCreation, final String domain) {
        // When the shared flag is non-zero, the token loop below stops after its first key/value
        // pair.
        int stop = ActiveDirectoryAuthenticationProvider.sharedFlag;
        // initialise
        this.attributeFilters = new HashMap();
        this.ldapBranch = ldapBranch;
        this.suggestedCommunityForAutoCreation = suggestedCommunityForAutoCreation;
        
        // if manually set, use given domain
        if (domain == null) {
            
            // otherwise, extract domain automatically
            StringBuffer domainBuilder = new StringBuffer();
            // Tokens are read two at a time, key then value, so a branch with an odd number of
            // tokens makes the second nextToken throw NoSuchElementException. For example, two
            // matching keys with values a and b, in that order, give the domain a.b, and pairs
            // with other keys are skipped.
            StringTokenizer st = new StringTokenizer(ldapBranch, strings[0]);
            while (st.hasMoreTokens()) {
                String key = st.nextToken();
                String value = st.nextToken();
                if (key.equalsIgnoreCase(strings[1])) {
                    if (domainBuilder.length() > 0) {
                        domainBuilder.append('.');
                    }
                    domainBuilder.append(value);
                }
                if (stop != 0) {
                    break;
                }
            }
            this.domain = domainBuilder.toString();
            // With the flag at zero, the derived domain is kept and the constructor ends here.
            if (stop == 0) {
                return;
            }
        }
        this.domain = domain;
    }
    
    /**
     * put replaces any earlier value for the same key, so each key contributes one filter.
     */
    public void addAttributeFilter(final String key, final String value) {
        attributeFilters.put(key, value);
    }
    
    /**
     * Joins each entry as key, separator, value, with a second separator between entries. The
     * order follows HashMap iteration, not insertion order. An empty map yields the fallback in
     * strings[2] rather than an empty string.
     */
    public String getAttributeFiltersAsString() {
        int stop = ActiveDirectoryAuthenticationProvider.sharedFlag;
        StringBuffer filterString = new StringBuffer();
        boolean first = true;
        Set entrySet = attributeFilters.entrySet();
        for (Iterator i = entrySet.iterator(); i.hasNext();) {
            if (!first) filterString.append(strings[4]);
            Map.Entry entry = (Map.Entry) i.next();
            filterString.append(entry.getKey() + strings[3] + entry.getValue());
            first = false;
            if (stop != 0) {
                break;
            }
        }
        if (filterString.length()==0) {
            filterString.append(strings[2]);
        }
        return filterString.toString();
    }
    
    /**
     * Turns the text into a char array; a one-char input has that char XORed with a fixed key
     * char.
     */
    private static char[] splitChars(String encodedString) {
        char[] chars = encodedString.toCharArray();
        if (chars.length<2) chars[0] = (char)(chars[0]^'Z');
        return chars;
    }
    
    /**
     * XORs each char in place with one of five key chars, picked by its index modulo 5, then
     * returns the interned result.
     */
    private static String decodeString(char[] chars) {
        for (int i=0, len=chars.length;i<len;i++) {
            switch (i%5) {
                case 0:
                    chars[i] = (char)(chars[i]^'J');
                    break;
                case 1:
                    chars[i] = (char)(chars[i]^'a');
                    break;
                case 2:
                    chars[i] = (char)(chars[i]^':');
                    break;
                case 3:
                    chars[i] = (char)(chars[i]^'6');
                    break;
                default:
                    chars[i] = (char)(chars[i]^'Z');
            }
        }
        return new String(chars).intern();
    }
    /**
     * Built once when the class loads; indexes 0 and 1 drive domain parsing, and the rest build
     * the filter string.
     */
    private static String[] strings = {decodeString(splitChars("")),
                                       decodeString(splitChars("")),
                                       decodeString(splitChars("")),
                                       decodeString(splitChars("")),
                                       decodeString(splitChars(""))};
}
