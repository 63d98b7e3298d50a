/*
 * Splits an array of mail records into consecutive runs that share a calendar day and stores the
 * list of runs under one attribute. Grouping follows input order only: a record whose day differs
 * from the current group's day starts a new group. Unsorted input can therefore give several
 * groups for the same day.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.MailDatum;
import com.welrelor.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
* Encapsulates a list of emails, grouped by day
*/
public class EmailListGroupedBean extends DynamicBean {
    /**
     * Single key under which setSourceBean stores the group list.
     */
    private static String attributeName = decodeString(toScrambledChars("".toCharArray()));

    /**
     * One run of mails from the same day, in input order.
     */
    public class MailGroup {
        public Calendar currentDay;
        public List emails = new ArrayList();
    }

    /**
     * Every element must be a MailDatum or the cast fails; an empty array stores an empty list.
     */
    public void setSourceBean(final Datum[] maildata) throws Exception {
        List list = new ArrayList();
        int i = 0;
        MailGroup currentGroup = null;

        while (i < maildata.length) {
            MailDatum md = (MailDatum) maildata[i];
            Calendar cal = new GregorianCalendar();
            cal.setTimeInMillis(md.date);

            // Mails at 09:00 and 17:00 on one day share a group, and a mail at 08:00 the next day
            // closes it.
            if ((currentGroup != null) &&
                    (!DateUtil.isSameDay(currentGroup.currentDay, cal))) {
                currentGroup = null;
            }

            if (currentGroup == null) {
                currentGroup = new MailGroup();
                // Reuses the first mail's calendar, truncated to the start of its day with the
                // millisecond field set to 1.
                currentGroup.currentDay = cal;
                currentGroup.currentDay.set(Calendar.HOUR_OF_DAY, 0);
                currentGroup.currentDay.set(Calendar.MINUTE, 0);
                currentGroup.currentDay.set(Calendar.SECOND, 0);
                currentGroup.currentDay.set(Calendar.MILLISECOND, 1);
                list.add(currentGroup);
            }

            currentGroup.emails.add(md);
            ++i;
        }

        // Stored once, after all records are placed.
        put(attributeName, list);
    }

    /**
     * XORs a single-character array with 117; longer arrays pass through unchanged.
     */
    private static char[] toScrambledChars(final char[] caller) {
        char[] s = caller;

        if (s.length < 2) {
            s[0] = (char) (s[0] ^ 117);
        }

        return s;
    }

    /**
     * Keys cycle 108, 65, 97, 43 and 117 by index mod 5.
     */
    private static String decodeString(final char[] caller) {
        int length = (int) caller.length;
        char[] s = caller;

        for (int i = 0; i < length; ++i) {
            int key = 0;

            switch (i % 5) {
            case (0):
                key = 108;

                break;

            case (1):
                key = 65;

                break;

            case (2):
                key = 97;

                break;

            case (3):
                key = 43;

                break;

            default:
                key = 117;
            }

            s[i] = (char) ((int) s[i] ^ key);
        }

        return new String(s).intern();
    }

}
