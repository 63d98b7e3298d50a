/*
 * Polls directory 0 of the storage config once a minute and hands its files to a MailQueue that
 * each subclass creates, renaming every file into directory 3 before enqueueing it so later polls
 * no longer list it. A DirectoryCopier built over directories 1 and 0 is started alongside the
 * worker. init must run before start; wakeUp interrupts the sleep to force an early poll, and
 * destroy stops the worker through runGate before shutting down the copier and the queue. Files
 * left in directory 3 at init are moved back to directory 0 so they are queued again.
 */
package com.welrelor.freedom.plugin;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.StartableService;
import com.welrelor.freedom.cache.StorageConfig;
import com.welrelor.freedom.cache.TimestampedFile;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.mail.DirectoryCopier;
import com.welrelor.mail.MailQueue;
import com.welrelor.util.FileUtils;
import com.welrelor.util.Semaphor;
import com.welrelor.util.TypedProperties;

import java.io.File;

public abstract class MailServiceBase implements Runnable, StartableService {

    private long pollIntervalMs;
    private Semaphor runGate = new Semaphor(true);
    protected int maxSessions;
    protected ServerContext context;
   
    private MailQueue mailStore;
    private DirectoryCopier mailPump;
    private StorageConfig mailContext;
    private Thread workerThread;
    private String name;
    private String configSection;
    /**
     * Upper bound on queue size; run moves only enough files to bring the queue up to this.
     */
    private static final int maxBatchSize = 2000;
    private static String[] strings;
    
    
    static {
        String astring[] = new String[10];
        astring[0] = decodeString(decodeChars(""));
        astring[1] = decodeString(decodeChars(""));
        astring[2] = decodeString(decodeChars(""));
        astring[3] = decodeString(decodeChars(""));
        astring[4] = decodeString(decodeChars(""));
        astring[5] = decodeString(decodeChars(""));
        astring[6] = decodeString(decodeChars(""));
        astring[7] = decodeString(decodeChars(""));
        astring[8] = decodeString(decodeChars(""));
        astring[9] = decodeString(decodeChars(""));
        strings = astring;
    }
    
    protected MailServiceBase(String s, String s1) {
        this.name = s;
        this.configSection = s1;
    }

    /**
     * Called once from init after maxSessions and mailContext are set; every file run moves is
     * enqueued on the returned queue.
     */
    abstract MailQueue createMailStore();
    
    public void destroy() throws Exception {
        runGate.setRed();
        workerThread.interrupt();
        runGate.waitGreen(30000L);
        // The worker is stopped first, so it has had up to 30000 ms to stop enqueueing before the
        // copier and the queue are shut down.
        mailPump.destroy();
        mailPump = null;
        mailStore.shutdown();
        mailStore = null;
    }

    public void init(ServerContext servercontext) throws Exception {
        context = servercontext;

        TypedProperties properties = servercontext.getTypedProperties();
        TypedProperties typedproperties = properties.getSection(configSection);
        // The poll period is fixed at one minute and not read from config; wakeUp can end a wait
        // sooner.
        pollIntervalMs = 60000L;
        maxSessions = typedproperties.getInt(strings[7]);

        // dialect code 3 is limited to a single session
        if (DatabaseType.getDialectCode() == 3) {
            maxSessions = 1;
        }

        mailContext = new StorageConfig(properties, configSection);
        long dirInterval = typedproperties.getInt(strings[8]);
        
        // The queue depends on maxSessions and mailContext, and prepareDirectories uses
        // mailContext, so both must follow their setup.
        mailStore = createMailStore();
        prepareDirectories();

        workerThread = new Thread(this, name);
        workerThread.setDaemon(true);
        
        // Built from directory 1, directory 0 and the configured interval; it is started from
        // start.
        mailPump = new DirectoryCopier(mailContext.getDir(1), mailContext.getDir(0), dirInterval);
        
        servercontext.getErrorLogger().logMessageAt(133, name + strings[9]);
    }

    
    public void start() {
        workerThread.start();
        mailPump.start();
    }
    
    /**
     * Interrupting the sleeping worker ends its pause so the next poll runs at once; the null
     * check makes a call before init do nothing.
     */
    public void wakeUp() {
        if (workerThread != null) {
            workerThread.interrupt();
        }
    }

    // moves files left in the staging directory back into the incoming directory
    private void prepareDirectories() {
    	int debug = MailSpooler.debugFlag;
        try {
            File targetDir = new File(mailContext.getDir(0));

            if (!targetDir.exists()) {
                targetDir.mkdirs();
            }
            File sourceDir = new File(mailContext.getDir(3));

            if (!sourceDir.exists()) {
                sourceDir.mkdirs();
            }

            File sourceFiles[] = sourceDir.listFiles();
            
            if ((sourceFiles != null) && (sourceFiles.length > 0)) {
                for (int i = 0; i < sourceFiles.length; i++) {
                    // A failed rename throws out of the loop, so the remaining files stay in
                    // directory 3 until the next init.
                    FileUtils.renameOrThrow(sourceFiles[i], new File(targetDir, sourceFiles[i].getName()));
                    // A nonzero debug flag moves only the first listed file.
                    if(debug != 0){
                    	break;
                    }
                }
            }
        } catch (Exception e) {
            // The error is logged and swallowed, so init carries on and the service can still
            // start.
            context.getErrorLogger().logTwo(140, 0, name + strings[0] + e);
            context.getErrorLogger().logErrorTwo(140, 0, e);
        }
    }

    public void run() {
    	int debug = MailSpooler.debugFlag; 
        while (runGate.isGreen()) {
            try {
                // With 1995 queued, remaining is 5 and at most five files move this pass; at 2000
                // or more nothing moves until the next poll.
                int remaining = maxBatchSize - mailStore.getQueueSize();
                
                if (remaining > 0) {
                    
                    File burstingDir  = new File(mailContext.getDir(0));
                    File commandRoot = new File(mailContext.getDir(3));
                    File collected[] = burstingDir.listFiles();

                    // listFiles returns null when the directory is missing or unreadable; throwing
                    // here gets it logged by the catch below.
                    if (collected == null) {
                        throw new Exception(name + strings[4] + burstingDir.getAbsolutePath() + strings[5]);
                    }

                    if (collected.length > 0) {
                        for (int i = 0; i < collected.length && remaining > 0; i++) {
                            File source = collected[i];
                            File target = new File(commandRoot, source.getName());
                            // The rename comes before enqueue, so each queued entry points at a
                            // file already in directory 3, and such files still there at the next
                            // init are moved back for requeueing.
                            FileUtils.renameOrThrow(source, target);
                            context.getErrorLogger().logMessageAt(141, strings[2] + target.getName() + strings[6]);
                            mailStore.enqueue(new TimestampedFile(target));
                            remaining--;
                            if(debug != 0){
                            	break;
                            }
                        }
                        
                    }

                
                }

            } catch (Throwable throwable) {
                // Any failure ends this pass, and the pause in finally still runs, so a repeating
                // error is logged at most once a minute.
                context.getErrorLogger().logErrorTwo(140, 0, throwable);
            } finally {
                pause();
            }
            if(debug != 0){
            	break;
            }
        }

        context.getErrorLogger().logMessageAt(133, name + strings[3]);
        // Set last, so the wait in destroy ends only once the loop has finished.
        runGate.setGreen();
    }

    public StorageConfig getMailContext() {
        return mailContext;
    }

    private void pause() {
        try {
            Thread.sleep(pollIntervalMs);
        } catch (InterruptedException interruptedexception) {
            // An interrupt from wakeUp or destroy only logs; the loop then rechecks the gate.
            context.getErrorLogger().logMessageAt(141, name + strings[1]);
        }
    }

    private static char[] decodeChars(String s) {
        char c[] = s.toCharArray();

        if (c.length < 2) {
            c[0] ^= '\\';
        }

        return c;
    }

    private static String decodeString(char ac[]) {
        int i = ac.length;

        // Each char is XORed with one of five key chars chosen by index modulo 5, so index 7 uses
        // slot 2; the result is interned.
        for (int j = 0; i > j; j++) {
            char c2 = ac[j];
            char c3;

            switch (j % 5) {
            case 0: // '\0'
                c3 = 'T';
                break;

            case 1: // '\001'
                c3 = 'h';
                break;

            case 2: // '\002'
                c3 = 'k';
                break;

            case 3: // '\003'
                c3 = 'p';
                break;

            default:
                c3 = '\\';
                break;
            }
            ac[j] = (char) (c2 ^ c3);
        }

        return (new String(ac)).intern();
    }

}
