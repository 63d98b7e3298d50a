/*
 * Logs the text from ThreadTreeDumper.dumpThreads at level 2 on a fixed interval until destroyed.
 * init reads the interval and creates the thread, and start launches it. destroy stops the loop
 * through the running semaphore and waits for run to set it back.
 */
package com.welrelor.freedom.mail;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.StartableModule;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.Semaphor;
import com.welrelor.util.ThreadTreeDumper;

public class ThreadDumpDaemon implements StartableModule, Runnable {
    
    private static final long DUMP_INTERVAL = 60000;
    
    private static final String DAEMON_NAME = "ThreadDump";
    
    private Thread thread;
    
    private long interval;
    
    protected ServerContext context;
    
    private Semaphor running = new Semaphor(true);

    private void pause(){
        try{
            Thread.sleep(interval);
        } catch (InterruptedException e) {
            context.getLogger().log(133,
                    DAEMON_NAME + " Daemon Interrupted.");
        }
    }

    public void run() {
        while (running.isGreen()) {
            try {
                context.getLogger().log(
                        2, "Thread dump:\n" + ThreadTreeDumper.dumpThreads());
            } catch (Throwable e) {
            	context.getLogger().logToLevels(133, 0, e);
            } finally{
                // pause sits in finally, so a failed dump still waits before the next attempt.
                pause();
            }
        }
        context.getLogger().log(133,
                DAEMON_NAME + " Daemon Stopped.");
        running.setGreen();
    }

    public void start() {
        context.getLogger().log(133,
                DAEMON_NAME + " Daemon started.");
        thread.start();
    }
    
    public void init(ServerContext context) throws Exception {
        this.context = context;
        ConfigProperties properties = context.getProperties();
        // Log.DumpThreadsDebug counts minutes with default 10, so 10 gives 10 × 60000 = 600000 ms.
        // A value of 0 makes dumps repeat with no pause, and a negative value makes Thread.sleep
        // throw IllegalArgumentException.
        int dumpInterval = properties.getInt("Log.DumpThreadsDebug", 10);
        interval = dumpInterval*DUMP_INTERVAL;
        thread = new Thread(this, DAEMON_NAME);
        thread.setDaemon(true);
    }
    

    public void destroy() throws Exception {
        running.setRed();
        thread.interrupt();
        running.waitGreen(30000);
    }
}
