/*
 * A notification payload that carries a single time value as a long.
 */
package com.welrelor.freedom.common;

public class NotificationInfoTime implements NotificationInfo
{
    private long time;

    public NotificationInfoTime(long time)
    {
        this.time = time;
    }

    public long getTime()
    {
        return time;
    }
}
