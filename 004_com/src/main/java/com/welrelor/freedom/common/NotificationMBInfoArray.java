/*
 * Wraps an array of NotificationMBInfo as one payload. getInfos returns the same array that was
 * passed to the constructor.
 */
package com.welrelor.freedom.common;

public class NotificationMBInfoArray implements NotificationInfo
{
    public NotificationMBInfoArray(NotificationMBInfo[] infos)
    {
        this.infos = infos;
    }

    private NotificationMBInfo infos[];

    public NotificationMBInfo[] getInfos()
    {
        return infos;
    }


}
