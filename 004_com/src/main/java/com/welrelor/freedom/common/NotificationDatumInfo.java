/*
 * A notification payload that carries only a datum id. NotificationMBInfo extends it with counts.
 */
package com.welrelor.freedom.common;

public class NotificationDatumInfo implements NotificationInfo
{
    private long datumID;

    public NotificationDatumInfo(long datumID)
    {
        this.datumID = datumID;
    }

    public long getDatumId()
    {
        return datumID;
    }
}
