package com.welrelor.freedom.mail;

import com.welrelor.mail.Connection2;
import com.welrelor.util.Semaphor;

import java.io.File;

/**
 * One mail account to fetch from, as AccountFetcher queues it for a DownloadTask: the folder
 * that the fetched messages go to, the folder they are first written to, how many messages
 * one run takes at most, and the run state whose red stops the fetch. pendingFiles holds the
 * messages that a run fetched and has not yet handed on.
 */
public class DownloadConfig implements Connection2 {

    public MailAccount account;
    public String targetDir;
    public String tempDir;
    public int downloadLimit;
    public Semaphor state;
    public boolean deleteOnFetch;
    public File[] pendingFiles;

    public DownloadConfig(MailAccount account, String targetDir, String tempDir,
            int downloadLimit, Semaphor state, boolean deleteOnFetch) {
        this.account = account;
        this.targetDir = targetDir;
        this.tempDir = tempDir;
        this.downloadLimit = downloadLimit;
        this.state = state;
        this.deleteOnFetch = deleteOnFetch;
    }
}
