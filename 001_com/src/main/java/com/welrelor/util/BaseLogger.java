package com.welrelor.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes each level to its own file, named by buildFileName and opened (for appending) on the
 * first entry of that level. rotateLevel closes a level's file, so the next entry opens the file
 * of the name buildFileName gives then.
 */
public class BaseLogger extends FileLogger {
    private final PrintWriter[] files;

    public BaseLogger(int maxLevel, String filePrefix) {
        super(maxLevel, filePrefix);
        files = new PrintWriter[maxLevel];
    }

    protected String buildFileName(int level, String levelString) {
        return prefix + '.' + (levelString == null ? "flag_" + level : levelString) + suffix;
    }

    protected synchronized void rotateLevel(int level) {
        if (files[level] != null) {
            files[level].close();
            files[level] = null;
        }
    }

    /** Points the output at the file of the level; false if it cannot be opened. */
    private boolean select(int level) {
        int i = level < 0 || level >= levelCount ? 0 : level;
        if (files[i] == null) {
            String name = levelPrefixes[i];
            if (name != null && name.endsWith(": ")) {
                name = name.substring(0, name.length() - 2);
            }
            try {
                files[i] = new PrintWriter(new FileWriter(buildFileName(i, name), true));
            } catch (IOException e) {
                return false;
            }
        }
        writer = files[i];
        return true;
    }

    public synchronized void printSeparator(int level) {
        if (select(level)) super.printSeparator(level);
    }

    public synchronized void printHeader(int level) {
        if (select(level)) super.printHeader(level);
    }

    public synchronized void log(int level, String s, Throwable t) {
        if (select(level)) super.log(level, s, t);
    }

    public synchronized void log(int level, String s) {
        if (select(level)) super.log(level, s);
    }

    public synchronized void log(int level, Throwable t) {
        if (select(level)) super.log(level, t);
    }

    public synchronized void close() {
        for (int i = 0; i < files.length; i++) {
            rotateLevel(i);
        }
        writer = null;
    }
}
