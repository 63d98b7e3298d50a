/*
 * Tells the JSP container which scripting variables the account tag introduces, by returning one
 * fixed VariableInfo array built when the class loads. Each package-private name constant below is
 * produced by decodeXorChars from the char array that toXorChars returns. The static block then
 * pairs those names with type names decoded the same way. Every entry is declared new with scope
 * 0, which is VariableInfo.NESTED, so the variables exist only between the tag's start and end.
 * Static initializers run in source order, so the constants are already set when the block reads
 * them.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class AccountTei extends TagExtraInfo implements TeiClasses {
    /**
     * A blank final, so Java requires the static block to assign it exactly once.
     */
    private static final String nameBase;

    /**
     * Names of the scripting variables, visible to other classes in this package. Each is decoded
     * once at class load and interned, so equal names share one String instance.
     */
    static final String USERNAMEWITHOPTIONALDOMAIN = decodeXorChars(toXorChars(""));

    static final String USERNAME = decodeXorChars(toXorChars(""));

    static final String COMMUNITYNAME = decodeXorChars(toXorChars(""));

    static final String NAME = decodeXorChars(toXorChars(""));

    static final String IS_ADMIN = decodeXorChars(toXorChars(""));

    static final String IS_SUPERADMIN = decodeXorChars(toXorChars(""));

    static final String IS_MANAGER = decodeXorChars(toXorChars(""));

    static final String IS_DEFAULT_COMMUNITY = decodeXorChars(toXorChars(""));

    static final String IS_FIRST_LOGIN = decodeXorChars(toXorChars(""));

    static final String CURRENTLY_LOGGED_IN = decodeXorChars(toXorChars(""));

    static final String PREVIOUSLY_LOGGED_IN = decodeXorChars(toXorChars(""));

    static final String PASSWORD_CHANGED = decodeXorChars(toXorChars(""));

    static final String LINK_RELOAD = decodeXorChars(toXorChars(""));

    static final String LINK_HOME = decodeXorChars(toXorChars(""));

    static final String DISK_USAGE = decodeXorChars(toXorChars(""));

    static final String DISK_QUOTA = decodeXorChars(toXorChars(""));

    static final String USE_XMPP_APPLET = decodeXorChars(toXorChars(""));

    static final String IS_UNLIMITED_DISK_QUOTA = decodeXorChars(toXorChars(""));

    static final String COMMUNITY_DISK_USAGE = decodeXorChars(toXorChars(""));

    static final String COMMUNITY_DISK_QUOTA = decodeXorChars(toXorChars(""));

    static final String IS_UNLIMITED_COMMUNITY_DISK_QUOTA = decodeXorChars(toXorChars(""));

    static final String IS_UNLIMITED_DOMAIN_DISK_QUOTA = decodeXorChars(toXorChars(""));

    static final String LINK_EDIT_PERSONAL_INFO = decodeXorChars(toXorChars(""));

    static final String LINK_EDIT_PREFS = decodeXorChars(toXorChars(""));

    static final String LINK_UPDATE_PREFS = decodeXorChars(toXorChars(""));

    static final String LINK_LOGOUT = decodeXorChars(toXorChars(""));

    static final String LINK_UPDATE_PASSWORD = decodeXorChars(toXorChars(""));

    static final String LINK_GET_NOTIFICATIONS = decodeXorChars(toXorChars(""));

    static final String LINK_VIEW_NEXT_STARTUP_TIP = decodeXorChars(toXorChars(""));

    static final String LINK_VIEW_XMPP_APPLET_PAGE = decodeXorChars(toXorChars(""));

    static final String LINK_VIEW_ANNOUNCEMENTS = decodeXorChars(toXorChars(""));

    static final String DOMAINNAME = decodeXorChars(toXorChars(""));

    static final String DOMAIN_DISK_USAGE = decodeXorChars(toXorChars(""));

    static final String DOMAIN_DISK_QUOTA = decodeXorChars(toXorChars(""));

    /**
     * Shared by every call of getVariableInfo. The static block fills it once, and it is not
     * rebuilt for each use of the tag.
     */
    private static VariableInfo[] vinfo;

    /**
     * Ignores the tag's attributes in data, so every use of the tag gets the same array object.
     * Changing an entry would therefore affect all later tag uses.
     */
    public VariableInfo[] getVariableInfo(TagData data) {
        return AccountTei.vinfo;
    }

    static {
        // Assigned here rather than at its declaration because it is a blank final. This runs
        // after the field initializers above.
        nameBase = decodeXorChars(toXorChars(""));
        // Builds one entry per name constant, in an order that differs from the declarations. The
        // second argument is the variable's class name, true tells the container to declare the
        // variable, and 0 is the NESTED scope.
        AccountTei.vinfo = new VariableInfo[] { new VariableInfo(AccountTei.USERNAME, decodeXorChars(toXorChars("")), true, 0), new VariableInfo(AccountTei.USERNAMEWITHOPTIONALDOMAIN, decodeXorChars(toXorChars("")), true, 0), new VariableInfo(AccountTei.COMMUNITYNAME, decodeXorChars(toXorChars("")), true, 0), new VariableInfo(AccountTei.DOMAINNAME, decodeXorChars(toXorChars("")), true, 0), new VariableInfo(AccountTei.NAME, decodeXorChars(toXorChars("")), true, 0), new VariableInfo(AccountTei.CURRENTLY_LOGGED_IN, decodeXorChars(toXorChars("")), true, 0), new VariableInfo(AccountTei.PREVIOUSLY_LOGGED_IN, decodeXorChars(toXorChars("")), true, 0), new VariableInfo(AccountTei.PASSWORD_CHANGED, decodeXorChars(toXorChars("")), true, 0), new VariableInfo(AccountTei.IS_ADMIN, decodeXorChars(toXorChars("")), true, 0), new VariableInfo(AccountTei.IS_SUPERADMIN, decodeXorChars(toXorChars("")), true, 0), new VariableInfo(AccountTei.IS_MANAGER, decodeXorChars(toXorChars("")), true, 0), new VariableInfo(AccountTei.IS_DEFAULT_COMMUNITY, decodeXorChars(toXorChars("")), true, 0), new VariableInfo(AccountTei.IS_FIRST_LOGIN, decodeXorChars(toXorChars("")), true, 0), new VariableInfo(AccountTei.USE_XMPP_APPLET, decodeXorChars(toXorChars("")), true, 0), new VariableInfo(AccountTei.LINK_RELOAD, decodeXorChars(toXorChars("")), true, 0), new VariableInfo(AccountTei.LINK_HOME, decodeXorChars(toXorChars("")), true, 0), new VariableInfo(AccountTei.DISK_USAGE, decodeXorChars(toXorChars("")), true, 0), new VariableInfo(AccountTei.DISK_QUOTA, decodeXorChars(toXorChars("")), true, 0), new VariableInfo(AccountTei.COMMUNITY_DISK_USAGE, decodeXorChars(toXorChars("")), true, 0), new VariableInfo(AccountTei.COMMUNITY_DISK_QUOTA, decodeXorChars(toXorChars("")), true, 0), new VariableInfo(AccountTei.DOMAIN_DISK_USAGE, decodeXorChars(toXorChars("")), true, 0), new VariableInfo(AccountTei.DOMAIN_DISK_QUOTA, decodeXorChars(toXorChars("")), true, 0), new VariableInfo(AccountTei.IS_UNLIMITED_DISK_QUOTA, decodeXorChars(toXorChars("")), true, 0), new VariableInfo(AccountTei.IS_UNLIMITED_COMMUNITY_DISK_QUOTA, decodeXorChars(toXorChars("")), true, 0), new VariableInfo(AccountTei.IS_UNLIMITED_DOMAIN_DISK_QUOTA, decodeXorChars(toXorChars("")), true, 0), new VariableInfo(AccountTei.LINK_UPDATE_PREFS, decodeXorChars(toXorChars("")), true, 0), new VariableInfo(AccountTei.LINK_EDIT_PREFS, decodeXorChars(toXorChars("")), true, 0), new VariableInfo(AccountTei.LINK_LOGOUT, decodeXorChars(toXorChars("")), true, 0), new VariableInfo(AccountTei.LINK_UPDATE_PASSWORD, decodeXorChars(toXorChars("")), true, 0), new VariableInfo(AccountTei.LINK_GET_NOTIFICATIONS, decodeXorChars(toXorChars("")), true, 0), new VariableInfo(AccountTei.LINK_EDIT_PERSONAL_INFO, decodeXorChars(toXorChars("")), true, 0), new VariableInfo(AccountTei.LINK_VIEW_NEXT_STARTUP_TIP, decodeXorChars(toXorChars("")), true, 0), new VariableInfo(AccountTei.LINK_VIEW_XMPP_APPLET_PAGE, decodeXorChars(toXorChars("")), true, 0), new VariableInfo(AccountTei.LINK_VIEW_ANNOUNCEMENTS, decodeXorChars(toXorChars("")), true, 0) };
    }

    // Strings are stored XOR-encoded with a repeating five-value key
    private static char[] toXorChars(String val) {
        // Returns the string's own chars, changed only when the array is shorter than two.
        char[] chars = val.toCharArray();
        char xor;
        // Longer arrays pass through untouched. A one-char array is XORed here with the same value
        // as the case 4 key, and then again with the case 0 key in decodeXorChars, so it ends up
        // under both keys.
        if (chars.length < 2) {
            xor = (char) chars[0];
            xor ^= 0x56;
            chars[0] = xor;
        }
         
        return chars;
    }
    private static String decodeXorChars(char[] chars) {
        int end = chars.length;
        // Picks the key from i % 5. Indices 0 through 4 use cases 0 through 4, index 7 uses case 2
        // because 7 % 5 = 2, and index 10 wraps back to case 0.
        for (int i = 0; i < end; i++) {
            int obsucator = 0;
            switch (i % 5) {
                case 0: obsucator = 0x28; break;
                case 1: obsucator = 0x6F; break;
                case 2: obsucator = 0x36; break;
                case 3: obsucator = 0x2D; break;
                case 4: obsucator = 0x56; break;
            }
            // Modifies the caller's array in place. XOR is its own inverse, so running the same
            // pass twice restores the original chars.
            chars[i] ^= obsucator;
        }
        // intern returns the pooled canonical instance, so two constants that decode to the same
        // text are the same object.
        return new String(chars).intern();
    }
}
