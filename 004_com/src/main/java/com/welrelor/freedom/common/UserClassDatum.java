/*
 * A user class: a named Datum with an id and a set of permission names that its users are granted.
 * The static table pairs each permission constant with a description key, and the static block
 * turns it into the description lookup map and the allPermissions list. fullPermissionUserClass
 * grants every listed permission. Instances come either from a token string (id first, permissions
 * after) or from an id and an array of names. getPreferenceString writes the id followed by the
 * names, comma-separated. The display-name and description lookups pass these keys to Messages
 * under the two translation groups.
 */
package com.welrelor.freedom.common;

import com.welrelor.freedom.files.Messages;

import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

public class UserClassDatum extends Datum {

    /**
     * Permission names; each is stored as a key in permissions and listed in
     * userPermissionDescriptions.
     */
    public static final String PERMISSION_USE_MESSENGER = decipherString(toXorChars(""));

    public static final String PERMISSION_USE_EMAIL = decipherString(toXorChars(""));

    public static final String PERMISSION_USE_FILES = decipherString(toXorChars(""));

    public static final String PERMISSION_USE_MESSAGE_BOARDS = decipherString(toXorChars(""));

    public static final String PERMISSION_USE_CALENDARS = decipherString(toXorChars(""));

    public static final String PERMISSION_USE_CONTACTS = decipherString(toXorChars(""));

    public static final String PERMISSION_SHARE_OBJECT = decipherString(toXorChars(""));

    public static final String PERMISSION_CREATE_MAIL_FOLDER = decipherString(toXorChars(""));

    public static final String PERMISSION_EDIT_MAIL_FILTERS = decipherString(toXorChars(""));

    public static final String PERMISSION_EXTERNAL_POP3 = decipherString(toXorChars(""));

    public static final String PERMISSION_SEND_EMAIL_OUTSIDE = decipherString(toXorChars(""));

    public static final String PERMISSION_CREATE_FILE_ROOT = decipherString(toXorChars(""));

    public static final String PERMISSION_CREATE_MESSAGE_BOARD = decipherString(toXorChars(""));

    public static final String PERMISSION_MY_CALENDAR = decipherString(toXorChars(""));

    public static final String PERMISSION_CREATE_CALENDAR = decipherString(toXorChars(""));

    public static final String PERMISSION_CREATE_CONTACT_FOLDER = decipherString(toXorChars(""));

    public static final String PERMISSION_EDIT_PREFERENCES = decipherString(toXorChars(""));

    public static final String PERMISSION_CHANGE_PASSWORD = decipherString(toXorChars(""));

    public static final String PERMISSION_LEARN_ANTISPAM = decipherString(toXorChars(""));

    public static final String PERMISSION_EDIT_PERSONAL_DETAILS = decipherString(toXorChars(""));

    public static final String PERMISSION_USE_SYNCML = decipherString(toXorChars(""));

    public static final String PERMISSION_DEFINE_IDENTITIES = decipherString(toXorChars(""));

    public static final String PERMISSION_USE_RSS = decipherString(toXorChars(""));

    /**
     * Used as a set: each key maps to itself, so adding the same permission twice keeps one entry.
     */
    private HashMap permissions = new HashMap();

    public static final String TRANSLATION_GROUP = decipherString(toXorChars(""));

    public static final String TRANSLATION_GROUP_PERMISSION = decipherString(toXorChars(""));

    /**
     * Each row pairs a permission name with its description key; the row order sets the order of
     * allPermissions.
     */
    public static final String[][] userPermissionDescriptions = { { PERMISSION_USE_MESSENGER, decipherString(toXorChars("")) },
        { PERMISSION_USE_EMAIL, decipherString(toXorChars("")) }, { PERMISSION_USE_FILES, decipherString(toXorChars("")) },
        { PERMISSION_USE_MESSAGE_BOARDS, decipherString(toXorChars("")) }, { PERMISSION_USE_CALENDARS, decipherString(toXorChars("")) },
        { PERMISSION_USE_CONTACTS, decipherString(toXorChars("")) }, { PERMISSION_SHARE_OBJECT, decipherString(toXorChars("")) },
        { PERMISSION_CREATE_MAIL_FOLDER, decipherString(toXorChars("")) }, { PERMISSION_EDIT_MAIL_FILTERS, decipherString(toXorChars("")) },
        { PERMISSION_EXTERNAL_POP3, decipherString(toXorChars("")) }, { PERMISSION_SEND_EMAIL_OUTSIDE, decipherString(toXorChars("")) },
        { PERMISSION_CREATE_FILE_ROOT, decipherString(toXorChars("")) }, { PERMISSION_CREATE_MESSAGE_BOARD, decipherString(toXorChars("")) },
        { PERMISSION_MY_CALENDAR, decipherString(toXorChars("")) }, { PERMISSION_CREATE_CALENDAR, decipherString(toXorChars("")) },
        { PERMISSION_CREATE_CONTACT_FOLDER, decipherString(toXorChars("")) }, { PERMISSION_EDIT_PREFERENCES, decipherString(toXorChars("")) },
        { PERMISSION_CHANGE_PASSWORD, decipherString(toXorChars("")) }, { PERMISSION_LEARN_ANTISPAM, decipherString(toXorChars("")) },
        { PERMISSION_EDIT_PERSONAL_DETAILS, decipherString(toXorChars("")) }, { PERMISSION_USE_SYNCML, decipherString(toXorChars("")) },
        { PERMISSION_DEFINE_IDENTITIES, decipherString(toXorChars("")) }, { PERMISSION_USE_RSS, decipherString(toXorChars("")) } };

    /**
     * Must be declared before the static block below, or the put there would hit a null map.
     */
    private static HashMap userPermissionDescriptionsMap = new HashMap();

    public static final String[] allPermissions;

    static {
        // Static initializers run in textual order, so the table above is ready here and
        // allPermissions is filled before fullPermissionUserClass is built.
        allPermissions = new String[userPermissionDescriptions.length];
        for (int x = 0; x < userPermissionDescriptions.length; x++) {
            userPermissionDescriptionsMap.put(userPermissionDescriptions[x][0], userPermissionDescriptions[x][1]);
            allPermissions[x] = userPermissionDescriptions[x][0];
        }
    }

    public static final long USER_CLASS_NORMAL_ID = 89;

    public static final String USER_CLASS_NORMAL_NAME = decipherString(toXorChars(""));

    /**
     * Built after the static block; moved above it, allPermissions would still be null and the
     * constructor would throw on its length.
     */
    public static final UserClassDatum fullPermissionUserClass = new UserClassDatum(USER_CLASS_NORMAL_ID, USER_CLASS_NORMAL_NAME, allPermissions);

    /**
     * Constructor from a string.
     * 
     * @param userClassName
     *            name of the user class
     * @param userClassString
     *            String form of the user class; the first token is the id,
     *            the rest are permissions
     */
    public UserClassDatum(String userClassName, String userClassString) {
        super(userClassName);
        // Counts tokens so only the first is taken as the id; every later token is a permission
        // name.
        int tokenNum = 1;
        final String delim = "";
        for (StringTokenizer st = new StringTokenizer(userClassString, delim, false); st.hasMoreTokens(); ) {
            String nextToken = st.nextToken();
            if (tokenNum++ == 1) {
                // A non-numeric first token throws NumberFormatException.
                setId(Long.parseLong(nextToken));
            } else {
                permissions.put(nextToken, nextToken);
            }
        }
    }

    /**
     * Constructor from the permissions the user class gives.
     * 
     * @param id
     *            id of the class
     * @param userClassName
     *            the name
     * @param userClassPermissions
     *            names of permissions the user class will grant to its users
     */
    public UserClassDatum(long id, String userClassName, String[] userClassPermissions) {
        super(userClassName);
        // Duplicate names in the array collapse into one permission.
        for (int x = 0; x < userClassPermissions.length; x++) {
            permissions.put(userClassPermissions[x], userClassPermissions[x]);
        }
        setId(id);
    }

    /**
     * Get the user-displayable name of this user class.
     * 
     * @param locale
     *            the user's locale
     * 
     * @return the display name
     */
    public String getDisplayName(String locale) {
        String className = getName();
        // The class name is the message key inside TRANSLATION_GROUP.
        return Messages.getMessageSection(locale, TRANSLATION_GROUP, className);
    }

    /**
     * get a string representation of this object
     * 
     * @return as a CSV string
     */
    public String getPreferenceString() {
        // An id of 5 with permissions P and Q gives "5,P,Q" or "5,Q,P", since the order follows
        // HashMap iteration and is not fixed.
        StringBuffer sb = new StringBuffer();
        sb.append(java.lang.Long.toString(getId()));
        final char delim = ',';
        for (Iterator permIter = permissions.keySet().iterator(); permIter.hasNext(); ) {
            sb.append(delim).append((String) permIter.next());
        }
        return sb.toString();
    }

    /**
     * Whether the class has a particular permission.
     * 
     * @param permission
     *            name of the permission
     * 
     * @return true if the class has permission
     */
    public boolean hasPermission(String permission) {
        // Only names that were added count; there is no wildcard or hierarchy.
        return permissions.containsKey(permission);
    }

    /**
     * Add a permission to this class.
     * 
     * @param permission
     *            name of the permission
     */
    public void addPermission(String permission) {
        // Adding a permission already held changes nothing.
        permissions.put(permission, permission);
    }

    /**
     * Remove a permission.
     * 
     * @param permission
     *            name of the permission
     */
    public void removePermission(String permission) {
        // Removing a permission that is not held is a no-op.
        permissions.remove(permission);
    }

    /**
     * Get the description of a permission.
     * 
     * @param permission
     *            name of the permission
     * 
     * @return description of the permission
     */
    public static String getPermissionDescription(String permission) {
        // Returns null for a name not in userPermissionDescriptions.
        return (String) userPermissionDescriptionsMap.get(permission);
    }

    /**
     * Get the description of a permission in a locale.
     */
    public static String getPermissionDescription(String locale, String permission) {
        // The description key, not the permission name, is the message key inside
        // TRANSLATION_GROUP_PERMISSION.
        return Messages.getMessageSection(locale, TRANSLATION_GROUP_PERMISSION, getPermissionDescription(permission));
    }

    // /BEGIN_XOR
    private static char[] toXorChars(String s) {
        // Returns the characters of s; a one-character string also has that character XORed with
        // 'm'.
        char[] chars = s.toCharArray();
        int len = chars.length;
        if (len < 2)
            chars[len - 1] ^= 'm';
        return chars;
    }

    /**
     * XORs each character in place with a key picked by its index mod 5 (105, 2, 38, 95, then 'm')
     * and returns the interned result.
     */
    private static String decipherString(char[] buf) {
        int len = buf.length;
        for (int i = 0; i < len; i++) {
            switch (i % 5) {
                case 0:
                    buf[i] ^= 105;
                    break;
                case 1:
                    buf[i] ^= 2;
                    break;
                case 2:
                    buf[i] ^= 38;
                    break;
                case 3:
                    buf[i] ^= 95;
                    break;
                default:
                    buf[i] ^= 'm';
                    break;
            }
        }
        return new String(buf).intern();
    }
    // \END_XOR
}
