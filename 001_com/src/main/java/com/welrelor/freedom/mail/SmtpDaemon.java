/*
 * Sends outgoing mail from the "Mail.SMTP" spool to the configured SMTP server on a single
 * background thread; folder numbers are SpoolPaths.getPath indexes. init reads the settings,
 * creates the spool paths, the worker thread and a MailQueue over folders 1 and 0, and registers
 * the daemon for configuration changes. start then empties folder 3 and starts both. The worker
 * delivers each non-directory file in folder 0 in turn with a new DeliveryAttempt, sleeping for
 * the configured delay only when the folder is empty or a scan fails. The spool paths and worker
 * are static and are shared with DeliveryAttempt, getSMTPPath and wakeUp.
 */
package com.welrelor.freedom.mail;

import com.welrelor.freedom.account.SpoolPaths;
import com.welrelor.freedom.api.ConfigurationListener;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.StartableModule;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.util.ConfigProperties;

import java.io.File;
import java.net.InetAddress;

public class SmtpDaemon implements ConfigurationListener, StartableModule, Runnable{

    /**
     * A 64-byte buffer filled by the LICENSEaddKey methods, with keyIndex as their shared write
     * position; writing more than 64 bytes in total throws ArrayIndexOutOfBoundsException.
     */
    private static byte[] secretKey = new byte[64];

    private static int keyIndex;
    
    String hostName;
    
    /**
     * Milliseconds the worker sleeps after an empty or failed scan; the setting is given in
     * seconds.
     */
    private long delay;
    
    int port;
    
    String host;
    
    String username;
    
    String password;
    
    private static SpoolPaths mailContext;
    
    private static Thread worker;
    
    private MailQueue mailQueue;
    
    private boolean stopped = false;
    
    ServerContext context;
    
    static SpoolPaths getMailContext(){
        return mailContext;
    }
    
    /**
     * Re-reads delay, host, port and credentials when the configuration changes; the spool paths,
     * retry delay and host name stay as init set them. The password is only replaced when a
     * username is present, and with no username send skips authentication.
     */
    public void propertiesUpdated() throws Exception {
        ServerContext context = this.context;
        ConfigProperties properties = context.getProperties();
        ConfigProperties conf = properties.subset("Mail.SMTP");
        // Seconds become milliseconds, so 30 becomes 30000.
        delay = conf.getLong("delay")*1000;
        host = conf.getString("host");
        port = conf.getInt("port");
        username = conf.getString("username", false);
        if(username!=null){
            password = conf.getProperty("password");
        }
    }

    public void validate(ConfigProperties properties) throws Exception {
    }

    public static byte[] LICENSEgetSecretKey(){
        return secretKey;
    }
    
    /**
     * Squares the key as a long and appends its 8 bytes lowest first; for example 3 gives 9
     * followed by seven zero bytes.
     */
    public static void LICENSEaddKey(int key){
        long key2 = (long) key*key;
        for(int i=0; i<8; i++){
            secretKey[keyIndex++] = (byte)((key2>>i*8)&0xFF);
        }
    }
    
    /**
     * Appends the low 8 bits of each character, one byte per character.
     */
    public static void LICENSEaddKey(String key){
        for(int i=0; i<key.length(); i++){
            secretKey[keyIndex++] = (byte)key.charAt(i);
        }
    }
    
    /**
     * Throws until init has run, since mailContext is only set there.
     */
    public static String getSMTPPath() throws Exception{
        if(mailContext==null){
            throw new LocalizedException("This system is not configured to send emails outside");
        }
        return mailContext.getPath(0);
    }
    
    /**
     * Each DeliveryAttempt catches its own failures, so one bad message does not stop the batch.
     * After a non-empty batch the folder is rescanned straight away without sleeping.
     */
    public void run() {
        while(!stopped){
            try{
                File outFolder = mailContext.ensureFolder(0);
                File[] outFiles = outFolder.listFiles(new NonDirectoryFilter());
                if(outFiles!=null && outFiles.length>0){
                    for(int i=0; i<outFiles.length; i++){
                        DeliveryAttempt send = new DeliveryAttempt(this, outFiles[i]);
                        send.send();
                        send = null;
                    }
                }else{
                    try{
                        Thread.sleep(delay);
                    }catch(InterruptedException ignored){
                        
                    }
                }
            }catch(Throwable t){
                context.getLogger().log(0, 
                        "WebMail: there was a problem communicating with the SMTP server", t);
                try{
                    Thread.sleep(delay);
                }catch(InterruptedException ignored){
                    
                }
            }
        }
    }
    
    /**
     * Interrupting the worker cuts its sleep short so that new files are picked up at once; init
     * must already have created the worker. Returns true whenever it returns.
     */
    public static boolean wakeUp() throws Exception{
        if(worker.isAlive()){
            worker.interrupt();
        }
        return true;
    }
    
    /**
     * Sets stopped and interrupts the worker, but does not wait for a delivery in progress to
     * finish.
     */
    public void destroy() throws Exception {
        mailQueue.destroy();
        mailQueue = null;
        stopped = true;
        worker.interrupt();
        context.getLogger().log(133,
                "SMTP Daemon stopped.");
    }

    public void start() {
        // Leftover entries in folder 3 are deleted before the worker starts.
        File cleanupDir = new File(mailContext.getPath(3));
        if(cleanupDir.exists()){
            File[] files = cleanupDir.listFiles();
            for(int i=0; i<files.length; i++){
                files[i].delete();
            }
        }
        worker.start();
        mailQueue.start();
    }

    public void init(ServerContext context) throws Exception {
        this.context = context;
        ConfigProperties properties = context.getProperties();
        ConfigProperties conf = properties.subset("Mail.SMTP");
        delay = conf.getLong("delay")*1000;
        host = conf.getString("host");
        port = conf.getInt("port");
        username = conf.getString("username", false);
        if(username!=null){
            password = conf.getProperty("password");
        }
        mailContext = new SpoolPaths(properties, "Mail.SMTP");
        long days = conf.getInt("retryDelay");
        worker = new Thread(this, "SMTPThread");
        worker.setDaemon(true);
        SmtpDaemon daemon = this;
        mailQueue = new MailQueue(mailContext.getPath(1), mailContext.getPath(0), days);
        mailQueue.setDaemon(true);
        // Registers through the Configuration service so that propertiesUpdated can be called on
        // later changes.
        context.invokeService("Configuration", "registerPropertiesChangeListener", daemon);
        // The session announces this name in HELO/EHLO through mail.smtp.localhost; without the
        // setting it falls back to the local host name, then to "localhost".
        hostName = context.getProperties().getRawString("Mail.EmbeddedServer.ServerName", false);
        if(hostName==null){
            try{
                 hostName = InetAddress.getLocalHost().getHostName();
            }catch(Throwable e){
                 context.getLogger().log(152, "Unable to retrieve host name. Using localhost.");
                 hostName = "localhost";
            }
        }
        context.getLogger().log(133,
                 "SMTP Daemon started.");
    }
    
}
