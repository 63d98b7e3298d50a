package com.welrelor.freedom.mail;

import com.welrelor.util.LeveledLogger;

import java.io.File;

/**
 * The retry queue of a mail daemon: a thread that moves each file of the retry folder back into the
 * daemon's queue folder, under the same name, once it has waited the retry delay there.
 * (com.welrelor.mail.MailQueue, the name its callers imported, is another class: 003's event
 * queue.)
 */
public class MailQueue extends Thread {
    private File retryFolder;
    private File queueFolder;
    private long delayMillis;
    private volatile boolean stopped;

    /**
     * @param retryPath the folder of the files that wait for another try
     * @param queuePath the folder that the daemon polls
     * @param retryDelay the seconds a file waits before its next try
     */
    public MailQueue(String retryPath, String queuePath, long retryDelay) {
        super("MailQueue " + retryPath);
        retryFolder = new File(retryPath);
        queueFolder = new File(queuePath);
        delayMillis = retryDelay * 1000;
    }

    /** Moves back every file whose wait is over; returns how many. */
    int moveDueFiles() {
        File[] files = retryFolder.listFiles();
        if (files == null) {
            return 0;
        }
        int moved = 0;
        long due = System.currentTimeMillis() - delayMillis;
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile() && files[i].lastModified() <= due) {
                File target = new File(queueFolder, files[i].getName());
                if (files[i].renameTo(target)) {
                    moved++;
                } else {
                    LeveledLogger.getInstance().log(0, "Could not move " + files[i].getAbsolutePath()
                            + " to " + target.getAbsolutePath());
                }
            }
        }
        return moved;
    }

    public void run() {
        // checks as often as the delay, at most once a minute
        long pause = Math.max(1000, Math.min(delayMillis, 60000));
        while (!stopped) {
            try {
                moveDueFiles();
                Thread.sleep(pause);
            } catch (InterruptedException e) {
                // destroy interrupts the wait
            } catch (Throwable t) {
                LeveledLogger.getInstance().log(0, t);
            }
        }
    }

    /** Stops the thread; a file being moved is moved first. */
    public void destroy() {
        stopped = true;
        interrupt();
    }
}
