/*
 * Buffers characters written through the filter in a StringWriter, and on each flush logs the
 * trimmed text at the fixed level, with the prefix in front, even when the buffer is empty.
 */
package com.welrelor.util;

import java.io.FilterWriter;
import java.io.StringWriter;

/**
 * Sends things to be written out to a logger.
 */
public class LogWriter extends FilterWriter {
    private AbstractLogger logger;    
    private int level;
    private String prefix;
    private StringWriter buffer;

    public LogWriter(AbstractLogger logger, int level, String prefix) {
        super(new StringWriter());
        
        this.logger = logger;
        this.level = level;
        this.prefix = prefix;
        
        this.buffer = (StringWriter)out;
    }

    @Override
    public void flush() {
        StringBuffer sb = buffer.getBuffer();
        String msg = sb.toString().trim();
        // Clearing the buffer before logging keeps text from being sent twice.
        sb.setLength(0);

        if (prefix != null) {
            msg = prefix + msg;
        }

        logger.logMessageAt(level, msg);
    }
}
