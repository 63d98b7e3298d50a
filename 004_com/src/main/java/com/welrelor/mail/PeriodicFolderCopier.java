/*
 * A thread that, every interval seconds, moves each entry of sourceDir to a path built from
 * targetDir, prefix and the entry's name, until it is stopped. A Semaphor gate coordinates
 * shutdown: destroy sets it red and interrupts the thread, then waits up to 3000 ms for run to set
 * it green again on exit. If any move throws, it is logged and the rest of that pass is skipped
 * until the next interval.
 */
package com.welrelor.mail;

import com.welrelor.util.AbstractLogger;
import com.welrelor.util.FileUtils;
import com.welrelor.util.Semaphor;

import java.io.File;

public class PeriodicFolderCopier extends Thread {

    long interval;
    String sourceDir;
    String targetDir;
    String prefix = "";
    private Semaphor gate = new Semaphor(true);

    public PeriodicFolderCopier(String sourceDir, String targetDir, long intervalSeconds) {
        super(strings + sourceDir + "" + targetDir);
        this.sourceDir = sourceDir;
        this.targetDir = targetDir;
        // Kept in seconds and converted to milliseconds only at the sleep.
        this.interval = intervalSeconds;
    }

    public void run() {
        while (gate.isGreen()) {
            try {
                File dir = new File(sourceDir);
                // listFiles returns null when sourceDir is missing or unreadable, and then the
                // pass does nothing.
                File[] list = dir.listFiles();
                if (list!=null) {
                    for (int i=0;i<list.length;i++) {
                        FileUtils.renameOrThrow(list[i], new File(targetDir + "" + prefix + list[i].getName()));
                    }
                }

            } catch (Throwable t) {
                AbstractLogger.getInstance().logException(0, t);
                
            } finally {
                try {
                    // Sleeps after every pass, including failed ones. An interrupt, such as the
                    // one destroy sends, ends the loop at once.
                    sleep(interval * 1000);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }
        // Setting the gate green on exit lets destroy's waitGreen return before its 3000 ms limit.
        gate.setGreen();

    }

    public void destroy() {
        gate.setRed();
        interrupt();
        gate.waitGreen(3000);
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }


    private static String strings = decodeString(decodeChars(""));

    private static char[] decodeChars(String value) {
        char[] out = value.toCharArray();
        if (out.length<2) out[0]=(char)((int)out[0] ^ 74);
        return out;
}
private static String decodeString(char[] in) {
    for (int i=0;i<in.length;i++) {
        in[i] = (char) ((((int)in[i]) ^ ((i%5==0) ? 4 : (i%5==1) ? 3 : (i%5==2) ? 3 : (i%5==3) ? 73 : 74)));
            }
            return new String(in).intern();
}
}
