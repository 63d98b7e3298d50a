/*
 * Extends the datum-id payload with an unread count and a total count. NotificationMBInfoArray
 * carries several of these together in one payload.
 */
package com.welrelor.freedom.common;

public class NotificationMBInfo extends NotificationDatumInfo
{
    private int numUnread;
    private int total;

    public NotificationMBInfo(long id, int numUnread, int total)
    {
        super(id);
        this.numUnread = numUnread;
        this.total = total;
    }

    public int getNumUnread()
    {
        return numUnread;
    }

    public int getTotal()
    {
        return total;
    }
}
