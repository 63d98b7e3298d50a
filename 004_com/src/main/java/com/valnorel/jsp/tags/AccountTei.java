/*
 * Declares to the JSP translator the set of scripting variables an account tag makes available.
 * Each variable name and its class-name string is computed once, at class initialization, by
 * passing a fresh char array from toXorChars through decipher. The resulting pairs are collected
 * into one static VariableInfo array. getVariableInfo hands that array back for every tag use,
 * whatever attributes the tag carries.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * TagExtraInfo declaring the account scripting variables.
 */
public class AccountTei extends TagExtraInfo implements TeiClasses {
    private static final String nameBase = decipher(toXorChars(""));
    /**
     * Each name is the result of a method call, so none of them is a compile-time constant. They
     * must stay declared above vinfo: static initializers run in textual order, and vinfo would
     * otherwise read null names.
     */
    static final String USERNAMEWITHOPTIONALDOMAIN = decipher(toXorChars(""));
    static final String USERNAME = decipher(toXorChars(""));
    static final String COMMUNITYNAME = decipher(toXorChars(""));
    static final String NAME = decipher(toXorChars(""));
    static final String IS_ADMIN = decipher(toXorChars(""));
    static final String IS_SUPERADMIN = decipher(toXorChars(""));
    static final String IS_MANAGER = decipher(toXorChars(""));
    static final String IS_DEFAULT_COMMUNITY = decipher(toXorChars(""));
    static final String IS_FIRST_LOGIN = decipher(toXorChars(""));
    static final String CURRENTLY_LOGGED_IN = decipher(toXorChars(""));
    static final String PREVIOUSLY_LOGGED_IN = decipher(toXorChars(""));
    static final String PASSWORD_CHANGED = decipher(toXorChars(""));
    static final String LINK_RELOAD = decipher(toXorChars(""));
    static final String LINK_HOME = decipher(toXorChars(""));
    static final String DISK_USAGE = decipher(toXorChars(""));
    static final String DISK_QUOTA = decipher(toXorChars(""));
    static final String USE_XMPP_APPLET = decipher(toXorChars(""));
    static final String IS_UNLIMITED_DISK_QUOTA = decipher(toXorChars(""));
    static final String COMMUNITY_DISK_USAGE = decipher(toXorChars(""));
    static final String COMMUNITY_DISK_QUOTA = decipher(toXorChars(""));
    static final String IS_UNLIMITED_COMMUNITY_DISK_QUOTA = decipher(toXorChars(""));
    static final String IS_UNLIMITED_DOMAIN_DISK_QUOTA = decipher(toXorChars(""));
    static final String LINK_EDIT_PERSONAL_INFO = decipher(toXorChars(""));
    static final String LINK_EDIT_PREFS = decipher(toXorChars(""));
    static final String LINK_UPDATE_PREFS = decipher(toXorChars(""));
    static final String LINK_LOGOUT = decipher(toXorChars(""));
    static final String LINK_UPDATE_PASSWORD = decipher(toXorChars(""));
    static final String LINK_GET_NOTIFICATIONS = decipher(toXorChars(""));
    static final String LINK_VIEW_NEXT_STARTUP_TIP = decipher(toXorChars(""));
    static final String LINK_VIEW_XMPP_APPLET_PAGE = decipher(toXorChars(""));
    static final String LINK_VIEW_ANNOUNCEMENTS = decipher(toXorChars(""));
    static final String DOMAINNAME = decipher(toXorChars(""));
    static final String DOMAIN_DISK_USAGE = decipher(toXorChars(""));
    static final String DOMAIN_DISK_QUOTA = decipher(toXorChars(""));

    /**
     * Pairs each name with a class-name string decoded the same way. Every entry passes true, so
     * it declares a new variable, and scope 0, which is VariableInfo.NESTED, so the variable is
     * visible only between the tag's start and end. The array order differs from the constant
     * order above.
     */
    private static VariableInfo[] vinfo = { 
        new VariableInfo(USERNAME, decipher(toXorChars("")), true,
        0),
        new VariableInfo(USERNAMEWITHOPTIONALDOMAIN, decipher(toXorChars("")), true, 0),
        new VariableInfo(COMMUNITYNAME, decipher(toXorChars("")), true, 0),
        new VariableInfo(DOMAINNAME, decipher(toXorChars("")), true, 0),
        new VariableInfo(NAME, decipher(toXorChars("")), true, 0),
        new VariableInfo(CURRENTLY_LOGGED_IN, decipher(toXorChars("")), true, 0),
        new VariableInfo(PREVIOUSLY_LOGGED_IN, decipher(toXorChars("")), true, 0),
        new VariableInfo(PASSWORD_CHANGED, decipher(toXorChars("")), true, 0),
        new VariableInfo(IS_ADMIN, decipher(toXorChars("")), true, 0),
        new VariableInfo(IS_SUPERADMIN, decipher(toXorChars("")), true, 0),
        new VariableInfo(IS_MANAGER, decipher(toXorChars("")), true, 0),
        new VariableInfo(IS_DEFAULT_COMMUNITY, decipher(toXorChars("")), true,
        0),
        new VariableInfo(IS_FIRST_LOGIN, decipher(toXorChars("")), true, 0),
        new VariableInfo(USE_XMPP_APPLET, decipher(toXorChars("")), true, 0), 
        new VariableInfo(LINK_RELOAD, decipher(toXorChars("")), true, 0),
        new VariableInfo(LINK_HOME, decipher(toXorChars("")), true, 0), 
        new VariableInfo(DISK_USAGE, decipher(toXorChars("")), true, 0),
        new VariableInfo(DISK_QUOTA, decipher(toXorChars("")), true, 0),
        new VariableInfo(COMMUNITY_DISK_USAGE, decipher(toXorChars("")), true, 0),
        new VariableInfo(COMMUNITY_DISK_QUOTA, decipher(toXorChars("")), true, 0),
        new VariableInfo(DOMAIN_DISK_USAGE, decipher(toXorChars("")), true, 0),
        new VariableInfo(DOMAIN_DISK_QUOTA, decipher(toXorChars("")), true, 0),
        new VariableInfo(IS_UNLIMITED_DISK_QUOTA, decipher(toXorChars("")), true, 0),
        new VariableInfo(IS_UNLIMITED_COMMUNITY_DISK_QUOTA, decipher(toXorChars("")), true, 0),
        new VariableInfo(IS_UNLIMITED_DOMAIN_DISK_QUOTA, decipher(toXorChars("")), true, 0),
        new VariableInfo(LINK_UPDATE_PREFS, decipher(toXorChars("")), true,
        0),
        new VariableInfo(LINK_EDIT_PREFS, decipher(toXorChars("")), true, 0),
        new VariableInfo(LINK_LOGOUT, decipher(toXorChars("")), true, 0)
        , new VariableInfo(LINK_UPDATE_PASSWORD, decipher(toXorChars("")), true, 0), 
        new VariableInfo(LINK_GET_NOTIFICATIONS, decipher(toXorChars("")), true, 0), 
        new VariableInfo(LINK_EDIT_PERSONAL_INFO, decipher(toXorChars("")), true, 0),
        new VariableInfo(LINK_VIEW_NEXT_STARTUP_TIP, decipher(toXorChars("")), true, 0),
        new VariableInfo(LINK_VIEW_XMPP_APPLET_PAGE, decipher(toXorChars("")), true, 0),
        new VariableInfo(LINK_VIEW_ANNOUNCEMENTS, decipher(toXorChars(""))
        , true, 0) 
    };


    /**
     * Ignores the TagData and returns the same shared array each time, so any change a caller made
     * to its elements would show in every later call.
     */
    public VariableInfo[] getVariableInfo(TagData data) {
        return vinfo;
    }

    /**
     * Returns the char array that String.toCharArray gives, a new one per call. When s has fewer
     * than two chars, the first char is first XORed with 0x49, the same value decipher uses as its
     * default mask. decipher then applies 0x70 at index 0, so for a one-char input the net mask is
     * 0x49 ^ 0x70 = 0x39.
     */
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length<2)
            chars[0] ^= 0x49;
        return chars;
    }

    /**
     * Overwrites the given array in place and builds the result from it. Callers must therefore
     * pass an array nobody else reads, which toXorChars ensures by copying.
     */
    private static String decipher(char[] cipherBytes) {
        String clearText;
        char[] bytes;
        char mask;
        int len2;

        // Walks from the last index down to 0, and each index picks its mask from the index modulo
        // 5, not from the array length.
        for (len2 = cipherBytes.length, bytes = cipherBytes;
        len2 > 0; len2--) {
            // prepare mask...
                switch ((len2-1) % 5) {
                    case 0 :
                        (mask) = (char) (0x70);
                        break;
                    case 1 :
                        (mask) = (char) (0x20);
                        break;
                    case 2 :
                        (mask) = (char) (11);
                        break;
                    case 3 :
                        (mask) = (char) (0x6f);
                        break;
                    default:
                        (mask) = (char) (0x49);
                }
                // and xor...
                (bytes[len2-1]) = (char) ((bytes[len2-1]) ^ (mask));
        }
        clearText = new String(bytes);
        // Interning returns the pooled instance, so an equal string decoded by another class is
        // the same object.
        clearText = clearText.intern();
        return clearText;
    }
}
