package com.welrelor.freedom.policy;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.cache.Startable;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.freedom.mail.StorageConfig;
import com.welrelor.freedom.mail.TimedFile;
import com.welrelor.mail.AbstractStore;
import com.welrelor.mail.PeriodicFolderCopier;
import com.welrelor.util.FileUtils;
import com.welrelor.util.Semaphor;
import com.welrelor.util.TypedProperties;

import java.io.File;

/**
 * This abstract class provides a partial base implementation for components
 * that have the role of managing one or more file-based mail spools.
 */
abstract public class MailSpoolService
        implements Runnable, Startable {

    private long sleepMillis;

    private Semaphor running = new Semaphor(true);

    protected int mode;

    private String spoolName;

    private String sectionName;

    protected ServerContext context;

    private Thread worker;

    private AbstractStore spool;

    private PeriodicFolderCopier scheduler;

    private StorageConfig mailContext;


    private static final int MAX_QUEUED = 2000;

    private static String[] STRINGS = { decode (charsOf ("")), decode (charsOf ("")),
            decode (charsOf ("")), decode (charsOf ("")),
            decode (charsOf ("")),
            decode (charsOf ("")),
            decode (charsOf ("")), decode (charsOf ("")),
            decode (charsOf ("")), decode (charsOf ("")) };

    protected MailSpoolService (String spoolName, String sectionName) {
        this.spoolName = spoolName;
        this.sectionName = sectionName;
    }


    abstract AbstractStore createStore();


    /* (non-Javadoc)
     * @see com.welrelor.freedom.cache.Startable#destroy()
     */
    public void destroy() throws Exception {
        running.setRed();

        // Throw interrupt to spool thread.
        worker.interrupt();

        // Wait for spool thread to shutdown.
        running.waitGreen (30000L);

        // Shutdown timer thread.
        scheduler.destroy();
        scheduler = null;

        // Shutdown spool store.
        spool.shutdown();
        spool = null;
    }


    /* (non-Javadoc)
     * @see com.welrelor.freedom.cache.Startable#init(com.welrelor.freedom.cache.ServerContext)
     */
    public void init (ServerContext context)
            throws Exception {
        this.context = context;

        TypedProperties config = context.getConfigStore();
        TypedProperties section = config.subset (sectionName);

        sleepMillis = 60000;

        // Read mode
        mode = section.getInt (STRINGS[2]);

        // Force mode 1 for dialect code 3.
        if (DatabaseDialect.getDialectCode() == 3) {
            mode = 1;
        }

        // Create mail store configuration.
        mailContext = new StorageConfig (config, sectionName);

        // Now read spool poll rate.
        long pollInterval = section.getInt (STRINGS[0]);

        // Create spool folder store
        spool = createStore();

        // Move pending files back to the delivery folder.
        importPending();

        // Create worker thread
        worker = new Thread (this, spoolName);
        worker.setDaemon (true);

        scheduler = new PeriodicFolderCopier (mailContext.getDirPath(1),
                mailContext.getDirPath(0),
                pollInterval);
        context.getRegistry().logMessage (133,
                                          spoolName + STRINGS[1]);
    }


    /**
     * Start the worker and scheduler threads.
     */
    public void start() {
        worker.start();
        scheduler.start();
    }


    /**
     * Throw interrupt to worker thread.
     */
    public void wakeUp() {
        if (worker != null) {
            worker.interrupt();
        }
    }


    /**
     * Move files left in the spool folder back into the delivery folder.
     */
    private void importPending() {

        try {
            // Create folders if they do not exist.
            File deliveryQ = new File (mailContext.getDirPath(0));
            if (!deliveryQ.exists()) {
                deliveryQ.mkdirs();
            }
            File pickupQ = new File (mailContext.getDirPath(3));
            if (!pickupQ.exists()) {
                pickupQ.mkdirs();
            }

            // Move pending files listed below.
            File[] pending = pickupQ.listFiles();
            if ((pending != null) && (pending.length > 0)) {
                for (int i = 0;
                     i < pending.length;
                     i++) {
                    File imgSource = pending[i];
                    File imgTarget = new File (deliveryQ, imgSource.getName());

                    FileUtils.renameOrThrow (imgSource, imgTarget);

                    if (ControlFlags.altFlow) {break;}
                }
            }
        } catch (Exception x) {
            context.getRegistry().logToTwoLevels
            (140, 0,
             spoolName + STRINGS[8] + x);

            context.getRegistry().logExceptionToTwoLevels
            (140, 0, x);
        }
    }


    /**
     * Returns the mail storage configuration.
     */
    public StorageConfig getMailContext() {
        return mailContext;
    }


    /**
     * Continuously loop and process any new entries in the delivery folder.
     * This method is recognized by Thread making this object runnable.
     */
    public void run() {
        while (running.isGreen()) {
            try {
                // Room left in the spool.
                int queued = MAX_QUEUED - spool.queueSize();

                // Is there room in the spool?
                if (queued > 0) {

                    // Find any new files in the delivery folder.
                    File deliveryQ = new File (mailContext.getDirPath(0));
                    File pickupQ = new File (mailContext.getDirPath(3));

                    File[] filesToProcess = deliveryQ.listFiles();

                    // See if the folder could be listed.
                    if (filesToProcess == null) {
                        throw new Exception (spoolName + STRINGS[5] +
                                             deliveryQ.getAbsolutePath()
                                             + STRINGS[7]);
                    }

                    if (filesToProcess.length > 0) {
                        for (int i = 0;
                             i < filesToProcess.length && queued > 0;
                             i++) {
                            File delivery = filesToProcess[i];
                            File spooled = new File (pickupQ, delivery.getName());

                            // Move the file into the spool folder.
                            FileUtils.renameOrThrow (delivery, spooled);

                            context.getRegistry().logMessage
                            (141,
                             STRINGS[4] +
                             spooled.getName() + STRINGS[6]);

                            // File was moved successfully. now store it.
                            spool.add (new TimedFile (spooled));

                            // One less free slot.
                            queued--;

                            if (ControlFlags.altFlow) {break;}
                        }
                    }
                }
            } catch (Throwable x) {
                context.getRegistry().logExceptionToTwoLevels
                (140, 0, x);

            } finally {

                // Sleep until next iteration.
                sleepBetweenRuns();
            }
        }

        context.getRegistry().logMessage (133,
                                          spoolName +
                                          STRINGS[3]);
        running.setGreen();
    }


    /**
     * Sleep until the next run time.
     */
    private void sleepBetweenRuns() {
        try {
            Thread.sleep (sleepMillis);
        } catch (InterruptedException x) {
            context.getRegistry().logMessage (141,
                                              spoolName +
                                              STRINGS[9]);
        }
    }


    private static char[] charsOf (String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x4e;
        }
        return chars;
    }


    private static String decode (char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 127;
                    break;
                case 3:
                    key = 36;
                    break;
                default:
                    key = 78;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String (chars).intern();
    }

}
