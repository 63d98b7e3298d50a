/*
 * Orders CommunityManagerDatum entries for UserService.pageCommunities, which sorts a whole result
 * array with it before cutting out one page. sortField picks the key from the UserService FIELD_
 * constants and sortDir picks the direction, where 0 reverses the natural ascending order. owner
 * is stored, but compare never reads it.
 */
package com.welrelor.freedom.service;

import com.welrelor.freedom.common.CommunityManagerDatum;

import java.util.Comparator;

class CommunitySortComparator implements Comparator {

    final int sortField;
    final int sortDir;

    /**
     * Kept from the constructor; nothing in this class uses it.
     */
    final UserService owner;

    private static String errorPrefix = decodeString(decodeChars(""));

    CommunitySortComparator(UserService owner, int sortField, int sortDir) {
        this.owner = owner;
        this.sortField = sortField;
        this.sortDir = sortDir;
    }

    /**
     * Name compares ignoring case, disk uses the difference of the two long usages narrowed to
     * int, and users uses the difference of the counts. For example, 30 and 12 users give 18, so
     * the larger count sorts later unless sortDir is 0.
     */
    public int compare(Object source1, Object source2) {
        CommunityManagerDatum manager1 = (CommunityManagerDatum) source1;
        CommunityManagerDatum manager2 = (CommunityManagerDatum) source2;

        int cmp;

        switch (sortField) {
            case UserService.FIELD_NAME:
                cmp = manager1.getName().compareToIgnoreCase(manager2.getName());
                break;
            case UserService.FIELD_DISK:
                cmp = (int) (manager1.getDiskUsage() - manager2.getDiskUsage());
                break;
            case UserService.FIELD_USERS:
                cmp = manager1.getNumUsers() - manager2.getNumUsers();
                break;
            default:
                // Any field code other than the three constants throws, so a bad code aborts the
                // whole Arrays.sort call in the caller.
                throw new RuntimeException(errorPrefix + sortField);
        }
        // Return largest to smallest
        if (sortDir == 0) {
            cmp = -cmp;
        }
        return cmp;
    }

    private static char[] decodeChars(String paramString)
        {
            char[] arrayOfChar = paramString.toCharArray();
            if (arrayOfChar.length < 2)
                arrayOfChar[0] ^= '%';
            return arrayOfChar;
        }

        /**
         * Rewrites each character in place by XOR with one of five values chosen by its position
         * modulo 5, then returns the interned String of the result.
         */
        private static String decodeString(char[] paramArrayOfChar)
        {
            int j = paramArrayOfChar.length;
            for (int i = 0; j > i; i++)
            {
                char[] arrayOfChar = paramArrayOfChar;
                int k = i;
                char c = arrayOfChar[k];
                int m;
                switch (i % 5)
                {
                case 0:
                    m = 95;
                    break;
                case 1:
                    m = 61;
                    break;
                case 2:
                    m = 15;
                    break;
                case 3:
                    m = 48;
                    break;
                default:
                    m = 37;
                }
                arrayOfChar[k] = (char)(c ^ m);
            }
            return new String(paramArrayOfChar).intern();
        }

}
