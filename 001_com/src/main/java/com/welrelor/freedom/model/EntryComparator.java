/*
 * Orders mail filter groups by their numeric priority.
 */
package com.welrelor.freedom.model;

import java.util.Comparator;

class EntryComparator
    implements Comparator
{

    public int compare(Object first, Object second)
    {
        MailFilterGroup group1 = (MailFilterGroup)first;
        MailFilterGroup group2 = (MailFilterGroup)second;
        // The result is negative when the first priority is lower; for example, priorities 3 and 5
        // give -2, which gives ascending order.
        return group1.getPriority() - group2.getPriority();
    }

    /**
     * Both arguments are ignored, so every instance compares the same way.
     */
    EntryComparator(MailFilterFolder mailfilterfolder, PermissionAware permissionaware)
    {
        this(mailfilterfolder);
    }

    private EntryComparator(MailFilterFolder myModel)
    {
    }
}
