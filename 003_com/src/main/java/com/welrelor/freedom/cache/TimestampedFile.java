package com.welrelor.freedom.cache;

import com.welrelor.mail.Event2;

import java.io.File;

/**
 * Tuple of file and timestamp
 * 
 */
public class TimestampedFile implements Event2{

    public TimestampedFile(File parentParam) {
        parent = parentParam;
        timestamp = System.currentTimeMillis();
    }

    private File parent = null;

    private long timestamp = 0;

    public File getFile() {
        return parent;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
