/*
 * Once a day removes entries from the application temp folder that were last modified more than
 * seven days ago, deleting directories together with their contents. init creates the thread and
 * start launches it; run cleans at once and then sleeps a day between passes. destroy stops the
 * loop through the running semaphore and waits for run to report back.
 */
package com.welrelor.freedom.mail;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.StartableModule;
import com.welrelor.freedom.bootstrap.AppContext;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.Semaphor;

import java.io.File;
import java.nio.file.Files;

public class TempCleanerDaemon implements StartableModule, Runnable {
    
    /**
     * 24 hours in milliseconds, 86400000.
     */
    private static final long CLEAN_INTERVAL = 24*60*60*1000L;
    
    /**
     * 7 days in milliseconds, 604800000.
     */
    private static final long CLEAN_AGE = 7*24*60*60*1000L;
    
    private static final String TEMP_NAME = "TempCleaner";
    
    private Thread thread;
    
    private long interval;
    
    protected ServerContext context;
    
    private Semaphor running = new Semaphor(true);

    /**
     * Deletes children depth first, then the entry itself, and returns only the entry's result. A
     * symbolic link is deleted as a link, without following it into its target. A child that
     * cannot be deleted leaves its parent non-empty, so the result is then false.
     */
    private static boolean deleteTree(File f) {
        File[] children = Files.isSymbolicLink(f.toPath()) ? null : f.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                deleteTree(children[i]);
            }
        }
        return f.delete();
    }

    private void pause(){
        try{
            Thread.sleep(interval);
        } catch (InterruptedException e) {
            context.getLogger().log(133,
                    TEMP_NAME + " Daemon Interrupted.");
        }
    }
    
    public void cleanSystemTemp() {
        try {
            LeveledLogger log = context.getLogger();
            log.log(2, "Starting cleanup of temp folders");
            // The cast needs the context to be an AppContext; otherwise the ClassCastException is
            // logged by the catch below.
            File tempDir = ((AppContext) context).getTempDir();
            long minDate = System.currentTimeMillis() - CLEAN_AGE;
            // listFiles returns null when the temp folder is missing, and the resulting exception
            // is logged by the catch.
            File[] files = tempDir.listFiles();
            for (int i = 0; i < files.length; i++) {
                // Only the top-level entry's modification time is checked, so an old directory is
                // removed even when files inside it are newer.
                if (files[i].lastModified() < minDate) {
                    if (deleteTree(files[i])) {
                        log.log(2, "Cleaned temp file: " + files[i].getAbsolutePath());
                    } else {
                        log.log(2, "Could not clean temp file: " + files[i].getAbsolutePath());
                    }
                }
            }
        } catch (Throwable e) {
        	context.getLogger().logToLevels(133, 0, e);
        }
    }

    public void run() {
        while (running.isGreen()) {
            cleanSystemTemp();
            pause();
        }
        context.getLogger().log(133,
                TEMP_NAME + " Daemon Stopped.");
        running.setGreen();
    }

    public void start() {
        context.getLogger().log(133,
                TEMP_NAME + " Daemon started.");
        thread.start();
    }
    
    public void init(ServerContext context) throws Exception {
        this.context = context;
        ConfigProperties properties = context.getProperties();
        interval = CLEAN_INTERVAL;
        thread = new Thread(this, TEMP_NAME);
        thread.setDaemon(true);
    }
    

    public void destroy() throws Exception {
        running.setRed();
        thread.interrupt();
        running.waitGreen(30000);
    }
}
