/*
 * Orders UserDomainDatum entries for UserService.pageDomains, which sorts the full domain array
 * with it and then copies out one page. sortField selects name, disk usage or user count using the
 * UserService FIELD_ constants, and sortDir 0 flips the ascending result so larger values come
 * first. The owner reference is kept but never read by compare.
 */
package com.welrelor.freedom.service;

import com.welrelor.freedom.common.UserDomainDatum;

import java.util.Comparator;

class DomainSortComparator implements Comparator {

    final int sortField;
    final int sortDir;

    final UserService owner;

    private static String errorPrefix = decodeString(decodeChars(""));

    DomainSortComparator(UserService owner, int sortField, int sortDir) {
        this.owner = owner;
        this.sortField = sortField;
        this.sortDir = sortDir;
    }

    /**
     * For disk usage, the long difference is reduced to its sign instead of being cast. For
     * example, usages 7,000,000,000 and 1 give a difference too big for an int but still yield 1.
     * Names compare ignoring case; user counts are subtracted directly.
     */
    public int compare(Object source1, Object source2) {
        UserDomainDatum domain1 = (UserDomainDatum) source1;
        UserDomainDatum domain2 = (UserDomainDatum) source2;
        int cmp;

        switch (sortField) {
            case UserService.FIELD_NAME:
                cmp = domain1.getName().compareToIgnoreCase(domain2.getName());
                break;
            case UserService.FIELD_DISK:
                long diff = domain1.getDiskUsage() - domain2.getDiskUsage();
                if (diff > 0)
                    cmp = 1;
                else if (diff < 0)
                    cmp = -1;
                else
                    cmp = 0;
                break;
            case UserService.FIELD_USERS:
                cmp = domain1.getNumUsers() - domain2.getNumUsers();
                break;
            default:
                // An unknown field code throws from inside the sort, so the caller's Arrays.sort
                // fails rather than returning a partly ordered page.
                throw new RuntimeException(errorPrefix + sortField);
        }
        if (sortDir == 0) {
            cmp = -cmp;
        }
        return cmp;
    }

    private static char[] decodeChars(String paramString)
        {
            char[] arrayOfChar = paramString.toCharArray();
            if (arrayOfChar.length < 2)
                arrayOfChar[0] ^= '"';
            return arrayOfChar;
        }

        /**
         * Replaces every character in place with itself XORed with one of five values picked by
         * index modulo 5, and returns the interned String built from the changed array.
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
                    m = 109;
                    break;
                case 1:
                    m = 40;
                    break;
                case 2:
                    m = 112;
                    break;
                case 3:
                    m = 37;
                    break;
                default:
                    m = 34;
                }
                arrayOfChar[k] = (char)(c ^ m);
            }
            return new String(paramArrayOfChar).intern();
        }


}
