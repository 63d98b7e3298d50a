/*
 * Implements both provider contracts with fixed behaviour and no backing store: a login passes
 * when the password equals the user name, and account data exists only for user names with a given
 * prefix. The lifecycle calls do nothing, so an instance works without init.
 */
package com.valnorel.control.authentication.impl;

import com.valnorel.control.authentication.AccountInfo;
import com.valnorel.control.authentication.AccountInfoProvider;
import com.valnorel.control.authentication.AuthenticationProvider;

import java.util.Properties;

public class TestAuthenticationProvider implements AuthenticationProvider, AccountInfoProvider {

    /**
     * The comparison is case-sensitive and domainName is ignored; a null userName throws
     * NullPointerException.
     */
    public boolean authenticate(String userName, String domainName, String password) throws Exception {
        return userName.equals(password);
    }

    public void init(Properties configData) throws Exception {
        // ignore
    }

    public void shutdown() throws Exception {
        // ignore
    }

    /**
     * Returns null for names without the prefix in strings[1]; otherwise the account carries
     * strings[0], an empty second value and the user name itself.
     */
    public AccountInfo getAccount(String userName, String domainName) throws Exception {
        AccountInfo accountInfo = null;
        if (userName.startsWith(strings[1])) {
            accountInfo = new AccountInfo(strings[0],
                                          "",
                                          userName);
        }
        return accountInfo;
    }
    
    /**
     * Same char-array and XOR scheme as LdapSearchParameters, with this class's own key chars.
     */
    private static char[] splitChars(String encodedString) {
        char[] chars = encodedString.toCharArray();
        if (chars.length<2) chars[0] = (char)(chars[0]^'c');
        return chars;
    }

    private static String decodeString(char[] chars) {
        for (int i=0, len=chars.length;i<len;i++) {
            switch (i%5) {
                case 0:
                    chars[i] = (char)(chars[i]^'z');
                    break;
                case 1:
                    chars[i] = (char)(chars[i]^'\034');
                    break;
                case 2:
                    chars[i] = (char)(chars[i]^'~');
                    break;
                case 3:
                    chars[i] = (char)(chars[i]^'L');
                    break;
                default:
                    chars[i] = (char)(chars[i]^'c');
            }
        }
        return new String(chars).intern();
    }
    /**
     * Index 0 is the first account value and index 1 the user-name prefix.
     */
    private static String[] strings = {decodeString(splitChars("")),
                                       decodeString(splitChars(""))};
}
