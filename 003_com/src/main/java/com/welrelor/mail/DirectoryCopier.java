/*
 * Moves every entry listed in a source directory into a target directory, then sleeps delay
 * seconds and repeats until stopped. The target path is built by joining targetDir, subDir and the
 * entry name as plain strings, so targetDir and subDir must carry their own trailing separators. A
 * Semaphor coordinates shutdown: destroy turns it red and interrupts the thread, and run turns it
 * green again as it leaves, which lets destroy wait on it with a limit of 3000.
 */
package com.welrelor.mail;

import com.welrelor.util.AbstractLogger;
import com.welrelor.util.FileUtils;
import com.welrelor.util.Semaphor;

import java.io.File;

/**
 * Periodically moves the files of a source directory into a target directory.
 */
public class DirectoryCopier extends Thread {
    String sourceDir;
    String targetDir;
    String subDir;
    long delay;
    private Semaphor running;
    private static String namePrefix = decode(toChars(""));

    public DirectoryCopier(String sourceDir, String targetDir, long delay) {
        super(namePrefix + sourceDir + "" + targetDir);
        // Starts green; run checks it at the top of each pass and stops once destroy has made it
        // red.
        running = new Semaphor(true);
        this.subDir = "";
        this.sourceDir = sourceDir;
        this.targetDir = targetDir;
        this.delay = delay;
    }

    public void run() {
        int flag = MailUtil.guard;
        while (true) {
            // Red means destroy was called; setting it green again tells destroy's waitGreen that
            // the loop has ended.
            if (running.isGreen() == false) {
                running.setGreen();
                break;
            }

            try {
                File sourceDirObj = new File(sourceDir);
                // listFiles gives null when the path is not a readable directory, and the pass
                // then only sleeps.
                File[] list = sourceDirObj.listFiles();
                if (list != null) {
                    for (int i = 0; i < list.length; i++) {
                        File copy = new File(targetDir + "" + subDir + list[i].getName());
                        // A failing rename is logged below and ends the rest of this pass; the
                        // remaining files are tried again on the next pass.
                        FileUtils.renameOrThrow(list[i], copy);
                        if (flag != 0) break;
                    }
                }
            } catch (Throwable t) {
                AbstractLogger.getInstance().logErrorAt(0, t);
            } finally {
                try {
                    // delay is in seconds, e.g. delay 30 sleeps 30000 ms; being in finally, the
                    // sleep also follows a failed pass.
                    sleep(delay * 1000);
                } catch (InterruptedException interruptedexception) {
                    // The interrupt sent by destroy usually lands here, during the sleep.
                    running.setGreen();
                    return;
                }

            }
            if (flag != 0) {
                running.setGreen();
                return;
            }
        }
    }

    public void destroy() {
        running.setRed();
        interrupt();
        running.waitGreen(3000);
    }

    public void setSubDir(String aSub) {
        subDir = aSub;
    }

    private static String decode(char[] encoded) {
        for (int i = 0, c = encoded.length; i < c; i++) {
            encoded[i] ^= i % 5 == 0 ? 0x07 : (i % 5 == 1 ? 0x1B :
                    (i % 5 == 2 ? 0x25 : (i % 5 == 3 ? 0x3E : 0x16)));
        }
        return new String(encoded).intern();
    }

    private static char[] toChars(String s) {
        char[] carray = s.toCharArray();
        if (carray.length < 2) {
            carray[0] ^= 0x16;
        }

        return carray;
    }
}
