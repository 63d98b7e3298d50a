/*
 * Base for daemons that poll a spool folder and hand each file to a worker pool supplied by the
 * subclass; folder numbers are SpoolPaths.getPath indexes. init must run before start: it reads
 * the category's settings, builds the pool, moves files left in folder 3 back to folder 0, and
 * creates the polling thread and a MailQueue over folders 1 and 0. About every 60 seconds the
 * thread moves each file from folder 0 into folder 3 and submits it as a TimedFile. destroy stops
 * the loop through the running semaphore, waits for it, then shuts down the queue and the pool.
 */
package com.welrelor.freedom.mail;

import com.welrelor.freedom.account.SpoolPaths;
import com.welrelor.freedom.account.TimedFile;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.StartableModule;
import com.welrelor.mail.WorkerPool;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.Semaphor;

import java.io.File;

public abstract class MailDaemon implements StartableModule, Runnable {
    
    private String category;

    private String displayName;

    private Thread thread;
    
    private long pauseInterval;
    
    private WorkerPool receiver;
    
    private SpoolPaths mailContext;
    
    protected ServerContext context;
    
    protected int threadCount;
    
    /**
     * Green while the loop should go on: destroy turns it red, and run sets it green again on
     * exit, which is what destroy waits for.
     */
    private Semaphor running = new Semaphor(true);
    
    private MailQueue queue;
    
    /**
     * Called from init after threadCount is set, so an implementation can size its pool from it.
     */
    abstract WorkerPool createReceiver();

    /**
     * An interrupt from wakeUp or destroy ends the sleep early and is only logged, so the loop
     * rechecks running and rescans at once.
     */
    private void pause(){
        try{
            Thread.sleep(pauseInterval);
        } catch (InterruptedException e) {
            context.getLogger().log(141,
                    (displayName + " Daemon Interrupted."));
        }
    }
    
    protected MailDaemon(String displayName, String category){
        this.displayName = displayName;
        this.category = category;
    }
    
    public SpoolPaths getMailContext() {
        return mailContext;
    }
    
    public void run() {
        while (running.isGreen()) {
            try {
                File pending = new File(mailContext.getPath(0));
                File localMail =  new File(mailContext.getPath(3));
                File[] mailFiles = pending.listFiles();
                // listFiles returns null when folder 0 is missing or unreadable; the exception is
                // logged and the scan is retried after the pause.
                if(mailFiles==null){
                    throw new Exception(displayName + " Daemon: The directory " + pending.getAbsolutePath() + " is not available.");
                }
                if(mailFiles.length>0){
                    for(int i=0; i<mailFiles.length; i++){
                        File received = mailFiles[i];
                        File mailFile = new File(localMail, received.getName());
                        // Moving a file to folder 3 before submitting it keeps the next scan from
                        // scheduling it twice; a failed move abandons the rest of this scan until
                        // the next cycle.
                        if(!received.renameTo(mailFile)){
                            throw new Exception("Could not move '"+received.getAbsolutePath()
                                    +"' to '"+mailFile.getAbsolutePath()+"'");
                        }
                        context.getLogger().log(141, "Scheduling message "+mailFile.getName()+" for parsing");
                        receiver.submit(new TimedFile(mailFile));
                    }
                }
            } catch (Throwable ex) {
            	context.getLogger().logToLevels(140, 0, ex);
            }finally{
                pause();
            }
        }
        context.getLogger().log(133,
                (displayName + " Daemon Stopped."));
        running.setGreen();
    }
    
    /**
     * Files still in folder 3 were left there by an earlier run; moving them back to folder 0 lets
     * the loop schedule them again, and a file that cannot be moved stays where it is.
     */
    private void recoverPending(){
        try{
            File pending = new File(mailContext.getPath(0));
            if(!pending.exists()){
                pending.mkdirs();
            }
            File localMail =  new File(mailContext.getPath(3));
            if(!localMail.exists()){
                localMail.mkdirs();
            }
            File[] mailFiles = localMail.listFiles();
            if(mailFiles!=null && mailFiles.length>0){
                for(int i=0; i<mailFiles.length; i++){
                    mailFiles[i].renameTo(new File(pending, mailFiles[i].getName()));
                }
            }
        } catch(Exception e){
            context.getLogger().logToLevels(140, 0, displayName + " Daemon Error: " + e);
            context.getLogger().logToLevels(140, 0, e);
        }
    }
    
    public void wakeUp(){
        if(thread!=null){
            thread.interrupt();
        }
    }
    
    public void start(){
        thread.start();
        queue.start();
    }
    
    public void init(ServerContext context) throws Exception {
        this.context = context;
        ConfigProperties properties = context.getProperties();
        ConfigProperties conf = properties.subset(category);
        pauseInterval = 60000L;
        // parseThreads sizes the pool and must be read before createReceiver runs below.
        threadCount = conf.getInt("parseThreads");
        mailContext = new SpoolPaths(properties, category);
        long days = conf.getInt("retryDelay");
        receiver = createReceiver();
        recoverPending();
        thread = new Thread(this, displayName);
        thread.setDaemon(true);
        queue = new MailQueue(mailContext.getPath(1),
                mailContext.getPath(0), days);
        context.getLogger().log(133, (displayName + " Daemon Started."));
    }

    public void destroy() throws Exception {
        running.setRed();
        thread.interrupt();
        running.waitGreen(30000);
        queue.destroy();
        queue = null;
        receiver.shutdown();
        receiver = null;
    }
}
