/*
 * Pairs a file with the time, in milliseconds since the epoch, at which this wrapper was
 * constructed; neither value changes afterwards.
 */
package com.welrelor.freedom.cache;

import com.welrelor.mail.Event2;

import java.io.File;

/**
 * Tuple of file and timestamp
 * 
 */
public class TimestampedFile implements Event2{

    public TimestampedFile(File file) {
        this.file = file;
        timestamp = System.currentTimeMillis();
    }

    private File file = null;

    private long timestamp = 0;

    public File getFile() {
        return file;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
