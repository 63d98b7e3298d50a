package com.welrelor.util;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The PrintWriterLogger is a class used to simply print messages to
 * a print writer with multiple levels of granularity
 */
public class PrintWriterLogger extends AbstractLogger {
    /** the active flag. We may want to have this completely turned off */
    protected boolean active;

    /** the writer. Logging statements are flushed when written to this. */
    protected PrintWriter writer;

    /** the flags to maintain categories */
    protected boolean[] categoryEnabled;

    /** the prefix for each category */
    protected String[] categoryPrefixes;

    /** the number of categories */
    protected int categoryCount;

    /** whether a timestamp is written before each message */
    protected boolean autoTimestamp;

    /** the format of the timestamp */
    protected SimpleDateFormat date;

    private static String outputLine;

    private boolean showPrefix = true;

    private static String[] strings = {
        decodeString(toKeyedChars("")),
        decodeString(toKeyedChars("")),
        decodeString(toKeyedChars("")),
        decodeString(toKeyedChars("")),
        decodeString(toKeyedChars("")),
    };

    static {
        outputLine = decodeString(toKeyedChars(""));
    }

    /**
     * Constructs a PrintWriterLogger with 256 categories.
     */
    public PrintWriterLogger() {
        initialize(256);
    }

    /** Constructs a PrintWriterLogger.
     * The number of categories available is set to the passed in parameter.
     */
    public PrintWriterLogger(int numCategories) {
        initialize(numCategories);
    }

    void setShowPrefix(boolean showPrefix) {
        this.showPrefix = showPrefix;
    }

    private void initialize(int numCategories) {
        categoryCount = numCategories;
        categoryEnabled = new boolean[numCategories];
        categoryPrefixes = new String[numCategories];
        logMessage(strings[4]);
        setVerbose(true);
    }

    /**
     * Set the format of timestamp output for this logger.
     */
    @Override
    public void logMessage(String dateFormat) {
        date = new SimpleDateFormat(dateFormat);
    }

    /** Sets the writer to the passed writer. The previous writer is
     * flushed and closed.
     */
    public void setWriter(Writer writer) {
        flush();
        this.writer = new PrintWriter(writer);
    }

    /**
     * Sets the output stream to the passed in output stream. Logging
     * statements are then flushed to the output stream when written.
     */
    public void setOutputStream(OutputStream out) {
        setWriter(new OutputStreamWriter(out));
    }

    /**
     * Return the writer. In some cases this might be needed.
     */
    public Writer getWriter() {
        return writer;
    }

    /**
     * activate this logger. This performs the function of being
     * able to statically turn on and off the logging capability
     * for a logger.
     */
    @Override
    public void setVerbose(boolean active) {
        this.active = active;
    }

    /**
     * Turn on logging for a level, or for all levels when -1 is passed.
     * @param level the log level to be enabled.
     */
    @Override
    public void setLevel(int level) {
        if (level == -1)
           for(int i=0;i<categoryEnabled.length;i++) { setLevel(i); }
        else
        {
           logAtLevel(level, null);
        }
    }

    /**
     * Enables the level and sets the prefix written for its messages.
     */
    @Override
    public void logAtLevel(int level, String prefix) {
        categoryEnabled[level] = true;
        if (prefix == null) {
            categoryPrefixes[level] = null;
        } else {
            categoryPrefixes[level] = prefix + strings[0];
        }
    }

    /**
     * Disables logging at the level.
     */
    @Override
    public void setMask(int level) {
        categoryEnabled[level] = false;
    }

    /**
     * check to see if the logger is loggable at the specified level.
     * @return whether or not the logger is loggable at the specified
     * level.
     * @param level the level at which the logger should be checked.
     */
    @Override
    public boolean isLoggable(int level) {
        return categoryEnabled[level];
    }

    /**
     * Sets whether a timestamp is written before each message.
     */
    @Override
    public void setQuiet(boolean quiet) {
       autoTimestamp=quiet;
    }

    protected void writeAutoTimestamp() {
      if (autoTimestamp)
         setFormat(-1);
    }

    /**
     * Writes the timestamp and the current thread name, if the logger
     * is active for the level.
     */
    @Override
    public void setFormat(int level) {
        if (active && (writer != null) && ((level == -1) || isLoggable(level))) {
            String threadName;
            Date currentTime = new Date();
            String dateValue = date.format(currentTime);
            writer.print(dateValue);
            threadName = Thread.currentThread().getName();
            writer.print('[' + threadName + ']');
        }
    }

    /**
     * obtain the prefix that is written for the category level provided.
     */
    public String getPrefix(int level) {
        return level == -1 ? strings[3] : categoryPrefixes[level];
    }

    protected void writePrefix(int level) {
       if (showPrefix) {
          String prefix = getPrefix(level);
          if (prefix != null)
             writer.print(prefix);
       }
    }

    /**
     * Log the passed message.
     * @param level the level of the message
     * @param message the message to be logged
     */
    @Override
    public void logMessageAt(int level, String message) {
        logErrorMessageAt(level, message, null);
    }

    private String describeThrowable(Throwable t) {

       String message = t.getMessage();
       if (message == null) {
          message=t.getClass().getName();
          if (!NO_MORE_INFO)
             return message;
       }
       String name = t.getClass().getName();
       if (! name.startsWith(strings[1]) && ! name.startsWith(strings[2])) {
          message = t.getClass().getName() + strings[0] + message;
       }

       return message;
    }

   /**
    * Log the passed throwable.
    * @param level the level of the message
    * @param t a throwable.
    */
    @Override
    public void logErrorAt(int level, Throwable t) {
        logErrorMessageAt(level, null, t);
    }

    /**
     * log the message along with an optional throwable
     * @param level the level.
     * @param message the message
     * @param t the throwable, if any
     */
    @Override
    public void logErrorMessageAt(int level, String message, Throwable t) {
        if (!active || (level != -1 && !isLoggable(level)) ||
            writer == null)
            return;

        // write the timestamp
        writeAutoTimestamp();

        writePrefix(level);

        if (message != null)
            writer.println(message);

        if (t != null) {
            if (enabled || level == 0) {
                writer.print(prefix);
                t.printStackTrace(writer);
                if (NO_MORE_INFO)
                {
                    writer.println(describeThrowable(t));
                }
            } else {
                writer.println(describeThrowable(t));
            }
        }
        writer.flush();
    }

   /**
    * Writes a marker line, if the logger is active for the level.
    */
    @Override
    public void setOutputLevel(int level) {
        if (active && (level == -1 || isLoggable(level)) && writer != null) {
          writer.println(outputLine);
          writer.flush();
        }
    }

    /**
     * flush and close the writer.
     */
    @Override
    public void flush() {
        if (writer != null) {
            writer.flush();
            writer.close();
        }
    }

    // Masks the first character of single-character constants.
    private static char[] toKeyedChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length<2)
            chars[0]^=0x2c;
        return chars;
    }

    // Decodes the XOR-masked string constants.
    private static String decodeString(char[] string) {
        for (int i = 0; i < string.length; i++) {
            int keyPart;
            switch (i % 5) {
                case 0: keyPart = 53; break;
                case 1: keyPart = 58; break;
                case 2: keyPart = 103; break;
                case 3: keyPart = 62; break;
                default: keyPart = 44; break;
            }
            string[i] = (char) (string[i] ^ keyPart);
        }
        return new String(string).intern();
    }
}
