/*
 * Orders two-element string rows by their second element, ignoring case, so charset options sort
 * by description.
 */
package com.welrelor.freedom.calendar.ical;

import java.util.Comparator;

class CharsetDisplayComparator implements Comparator {
    public int compare(Object o1, Object o2) {
        String[] s1 = (String[])o1;
        String[] s2 = (String[])o2;
        return s1[1].compareToIgnoreCase(s2[1]);
    }
}
