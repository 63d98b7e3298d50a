/*
 * Deletes files older than a configured number of days from the directory that holds a file named
 * in the properties, repeating once a day on a daemon thread. init resolves the directory and
 * creates the thread, start launches it, and destroy stops it. run sets runState green on exit, so
 * destroy's wait of up to 30 s can end.
 */
package com.welrelor.freedom.plugin;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.StartableService;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Semaphor;

import java.io.File;

public class FileCleanupService implements Runnable, StartableService {

    /**
     * Marks red so the loop ends, interrupts any sleep, then waits up to 30000 ms for run to
     * signal green.
     */
    public void destroy() throws Exception {
        runState.setRed();
        worker.interrupt();
        runState.waitGreen(30000);
    }

    /**
     * @see com.welrelor.freedom.api.StartableService#getServiceName()
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * @see com.welrelor.freedom.api.StartableService#init(ServerContext)
     */
    public void init(ServerContext ctx) throws Exception {
        context = ctx;
        String fileName = ctx.getProperties().getProperty(_s[1]);
        File f = new File(fileName);
        directoryPath = f.getParentFile().getAbsolutePath();
        // Fixed at one day, so passes run about 86400000 ms apart plus the time each pass takes.
        intervalMillis = DAY_MILLIS;
        worker = new Thread(this, serviceName);
        worker.setDaemon(true);
    }

    /**
     * @see com.welrelor.freedom.api.StartableService#start()
     */
    public void start() {
        context.getErrorLogger().logMessageAt(133, _s[6] );
        worker.start();
    }

    public void run() {
        int flowFlag = Config.T;
        while (runState.isGreen()) {
            try {
                // Read on every pass, so a change takes effect at the next pass. With the default
                // of 7, threshold = now - 604800000 ms.
                int days = context.getTypedProperties().getIntDefault(_s[4], 7);
                AbstractLogger logger = context.getErrorLogger();
                long milliseconds = System.currentTimeMillis();
                long threshold = milliseconds - (days * DAY_MILLIS);
                File dir = new File(directoryPath);
                if (!dir.exists()) {
                    // A missing directory counts as a failure, so the catch below shuts the
                    // context down.
                    throw new Exception(_s[3] + directoryPath);
                }
                File[] list = dir.listFiles();
                for (int i=0;i<list.length;i++) {
                    File file = list[i];
                    // Subdirectories are listed too. File.delete fails on a non-empty directory,
                    // and that failure is only logged.
                    if (file.lastModified() < threshold) {
                        if (!file.delete()) {
                            logger.logTwo(133, 0, _s[5] + file.getAbsolutePath());
                        }
                    }
                    // With a nonzero flowFlag, only the first entry in the listing is examined.
                    if( flowFlag != 0 ) break;
                }
            }
            catch (Throwable t) {
                // On any failure the context is shut down first, then the error is logged.
                try {
                    context.shutdown();
                }
                catch (Exception e) {
                    context.getErrorLogger().logErrorAt(0, e);
                }
                context.getErrorLogger().logErrorTwo(133, 0, t );
            }
            finally {
                // The sleep sits in finally, so a failing pass still waits a full interval before
                // retrying.
                sleepBetweenRuns();
            }
            if( flowFlag != 0 ) break;
        }
        context.getErrorLogger().logMessageAt(133, _s[2] );
        runState.setGreen();
    }

    /**
     * An interrupt, as from destroy, is logged and ends the sleep early. The loop then rechecks
     * runState, which destroy has set red.
     */
    private void sleepBetweenRuns() {
        try {
            Thread.sleep(intervalMillis);
        }
        catch (InterruptedException ie) {
            context.getErrorLogger().logMessageAt(133, _s[0] );
        }

    }
    
    private String directoryPath;
    
    private long intervalMillis;
    
    private Thread worker;
    
    private Semaphor runState = new Semaphor(true);

    protected ServerContext context;

    private static final long DAY_MILLIS = 1000L * 60 * 60 * 24;

	private static final String serviceName =
		decodeString(toChars(""));

	private static String[] _s = {
decodeString(toChars("")),
decodeString(toChars("")),
decodeString(toChars("")),
decodeString(toChars("")),
decodeString(toChars("")),
decodeString(toChars("")),
decodeString(toChars("")),
	};
	
    private static char[] toChars(String s) {
	     char[] c = s.toCharArray();
	     if (c.length<2) {
	         c[0] ^= 123;
	     }
	     return c;
	}
	private static String decodeString(char[] c) {
	     int x = c.length;
	     for(int i=0;i<x;i++) {

	         switch ((i % 5)) {
	             case 3: c[i] = (char) (c[i] ^ 3); break;
	             case 2: c[i] = (char) (c[i] ^ 112); break;
	             case 1: c[i] = (char) (c[i] ^ 75); break;
	             case 0: c[i] = (char) (c[i] ^ 77); break;
	             default: c[i] = (char) (c[i] ^ 123); break;
	         }
	     }
	     return new String(c).intern();
	}
}
