/*
 * Pairs a File with the time, in milliseconds since the epoch, at which this wrapper was created.
 * Both values are fixed in the constructor and only read afterwards.
 */
package com.welrelor.freedom.mail;

import java.io.File;

public class TimedFile
    implements com.welrelor.mail.Connection2
{
    public TimedFile(File f)
    {
        file = f;
        timestamp = System.currentTimeMillis();
    }

    private File file;

    private long timestamp;

    public File getFile()
    {
        return file;
    }

    public long getTimestamp()
    {
        return timestamp;
    }
}
