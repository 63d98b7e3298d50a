/*
 * Shareable calendar container whose permission bits are read (1), write (2) and delete (4).
 * Sharing state lives in a ShareRecord created with the node. The icon shows a link first, then a
 * share, then the plain calendar, and the calendar starts readable, writable and shareable.
 */
package com.welrelor.freedom.model;

import com.welrelor.freedom.bootstrap.Messages;

public class SharedCalendar extends TreeNode implements Shareable
{
    /**
     * Static, and `getRights` returns this array itself, so all instances share the same array
     * object.
     */
    private static int PERMISSION_VALUES[] = {
        1, 2, 4
    };

    public static final int PERMISSION_DELETE = 4;

    public static final int PERMISSION_WRITE = 2;

    public static final int PERMISSION_READ = 1;

    private ShareRecord acl;

    public transient TreeNode children2[] = null;

    public static final String CALENDAR_TYPE = "calendar";

    public static final String CALENDARS_FOLDER_NAME = "Calendars";
    
    public static final String CALENDARS_ROOT = "Calendars";

    public static final String CALENDAR_SERVICE = "CalendarService";
    
    public String color;

    public boolean readable;

    public boolean writable;

    public boolean shareable;

    public int[] getRights()
    {
        return PERMISSION_VALUES;
    }

    public String rightName(int right)
    {
        // Only the three permission bits have names; any other value, including combined bits such
        // as 3, throws an `Error`.
        switch(right)
        {
        case 4:
            return "delete";

        case 2:
            return "write";

        case 1:
            return "read";
        }
        throw new Error("unknown");
    }

    public ShareRecord getSharing()
    {
        return acl;
    }

    public String resolveName(String userLanguage)
    {
        return Messages.lookupOrDefault(userLanguage, "calendar", getName2());
    }

    public String getIconPath()
    {
        // A linked calendar gets the link icon even when it also has shares.
        return isLinked() ? "ic/calendar_link.gif" : isShared() ? "ic/calendar_share.gif" : "ic/calendar.gif";
    }

    public boolean isLinked()
    {
        return getSharing().hasLink();
    }

    public boolean isShared()
    {
        return getSharing().hasShares();
    }

    public boolean isContainer()
    {
        return true;
    }

    public SharedCalendar(String nodeName)
    {
        super(nodeName);
        // Created here, so `isLinked` and `isShared` always have a record to ask.
        acl = new ShareRecord();
        shareable = true;
        writable = true;
        readable = true;
        // The colour starts as an empty string rather than null.
        color = "";
    }
}
