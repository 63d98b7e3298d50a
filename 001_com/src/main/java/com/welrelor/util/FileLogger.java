package com.welrelor.util;

/**
 * A logger that writes to files whose names start with a base name (path and file prefix).
 */
public abstract class FileLogger extends WriterLogger {
    protected String prefix;
    protected String suffix = ".log";

    protected FileLogger(int levelCount, String prefix) {
        super(levelCount);
        this.prefix = prefix;
    }

    public void setBaseName(String baseName) {
        this.prefix = baseName;
    }
}
