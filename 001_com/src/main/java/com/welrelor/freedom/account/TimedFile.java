/*
 * Wraps a spool file with the time, in milliseconds, when it was wrapped; DecodingTask uses that
 * time to report how long the file waited in the queue.
 */
package com.welrelor.freedom.account;

import com.welrelor.mail.ConnectionSource;

import java.io.File;

public class TimedFile implements ConnectionSource{

    private long enqueuedAt;
    private File file;

    public long getEnqueuedAt(){ return enqueuedAt; }
    public File getFile(){ return file; }

    public TimedFile(File f){
        file=f;
        enqueuedAt=System.currentTimeMillis();
    }
}
