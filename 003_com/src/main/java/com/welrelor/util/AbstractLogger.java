package com.welrelor.util;

public abstract class AbstractLogger implements ResultCodes
{
    
    public final static int MAX_LENGTH = 128;
    
    // class data
    public static boolean quiet = false;
    public static boolean breakFlag = false;
    public static final boolean DEBUG = false;
    public static boolean NO_MORE_INFO = false;
    // flags and counters that 004_com's callers read under these names
    public static int level;
    public static int counter;
    public static int count;
    public static int guardCounter;
    public static int toggleCount;
    public static int flagToggle;
    protected static String category = "";
    public static boolean enabled = true;
    protected static AbstractLogger instance = null;
	
    private static String label;

    static {
        String encoded = "";
        char[] k = toXorKey(encoded);
        label = xorDecode(k);
    }
    protected static String prefix = "";
    /**
     * Log message.
     *
     * @param str String to log.
     */
    public abstract void logMessage(String str);
    
    /**
     * Sets verbose output.
     *
     * @param verbose boolean true to enable verbose output, false otherwise
     */
    public abstract void setVerbose(boolean verbose);

    /**
     * Set new log level.
     *
     * @param level Logging level.
     */
    public abstract void setLevel(int level);

    /**
     * Log {@link String} <code>str</code> at <code>level</code>.
     *
     * @param level
     * @param str
     */
    public abstract void logAtLevel(int level, String str);

    /**
     * Sets the log level mask.
     * 
     * @param mask is the mask to set.
     */
    public abstract void setMask(int mask);
    
    /**
     * Returns <code>true</code> if <code>level</code> is loggable. 
     * Returns <code>false</code> otherwise.
     * 
     * @param level is the level to determine loggability.
     * @return True if loggable level, false otherwise.
     */
    public abstract boolean isLoggable(int level);
    
    /**
     * Sets the quiet flag.
     * 
     * @param quietFlag the quiet flag to set.
     */
    public abstract void setQuiet(boolean quietFlag);
    
    /**
     * Sets the format of a log entry.
     * 
     * @param format the new format for a log entry.
     */
    public abstract void setFormat(int format);
    
    /**
     * Default logging method.  Logs at level -1.
     *
     * @param str
     */
    public void logDefault(String str) {
        logMessageAt(-1, str);
    }

    /**
     * Log method.
     * @param level log level.
     * @param str log message.
     */
    public abstract void logMessageAt(int level, String str);
    
    /**
     * Log message at level and to a secondary level.
     *
     * @param level1 First log level.
     * @param level2 Second log level.
     * @param str Message to log.
     */
    public void logTwo(int level1, int level2, String str) {
        logMessageAt(level1, str);
        logMessageAt(level2, str);
    }

    /**
     * Two log levels with exception.
     *
     * @param level1 First log level.
     * @param level2 Second log level.
     * @param str Message to log.
     * @param th Exception to report.
     */
    public void logTwoWithError(int level1, int level2, String str, Throwable th) {
        logErrorMessageAt(level1, str, th);
        logErrorMessageAt(level2, str, th);
    }

    /**
     * three levels.
     *
     * @param level1 First log level.
     * @param level2 Second log level.
     * @param level3 Third log level.
     * @param str Message to log.
     */
    public void logThree(int level1, int level2, int level3, String str) {
        logMessageAt(level1, str);
        logMessageAt(level2, str);
        logMessageAt(level3, str);
    }

    /**
     * Three levels plus exception.
     *
     * @param level1 First log level.
     * @param level2 Second log level.
     * @param level3 Third log level.
     * @param str Message to log.
     * @param th Exception to report.
     */
    public void logThreeWithError(int level1, int level2, int level3, String str, Throwable th) {
        logErrorMessageAt(level1, str, th);
        logErrorMessageAt(level2, str, th);
        logErrorMessageAt(level3, str, th);
    }

    /**
     * Log exception at level -1.
     *
     * @param th Exception detailed report.
     */
    public void logError(Throwable th) {
        logErrorAt(-1, th);
    }

    /**
     * Log exception details at specified level.
     *
     * @param level Log level to report this to.
     * @param th Exception with details.
     */
    public abstract void logErrorAt(int level, Throwable th);
    
    /**
     * Errors with message passed as well.
     *
     * @param level Output log level.
     * @param str Message to pair with exception.
     * @param th Exception to report.
     */
    public abstract void logErrorMessageAt(int level, String str, Throwable th);
    
    
    /**
     * Two log levels with error.
     *
     * @param level1 First level.
     * @param level2 Second level.
     * @param th Exception to report.
     */
    public void logErrorTwo(int level1, int level2, Throwable th) {
        logErrorAt(level1, th);
        logErrorAt(level2, th);
    }

    /**
     * Three log levels with exception.
     *
     * @param level1 First level.
     * @param level2 Second level.
     * @param level3 Third level.
     * @param th Exception to report.
     */
    public void logErrorThree(int level1, int level2, int level3, Throwable th) {
        logErrorAt(level1, th);
        logErrorAt(level2, th);
        logErrorAt(level3, th);
    }
    
    /**
     * Flush this log.
     */
    public void flush() {
    }
    
    /**
     * Set the output level.
     * 
     * @param level The output level.
     */
    public abstract void setOutputLevel(int level);
    
    /**
     * Get logger instance.
     *
     * @return Logger instance.
     */
    public static AbstractLogger getInstance() {
        // lazily create a verbose logger writing to System.out
        if (instance == null) {
            PrintWriterLogger log = new PrintWriterLogger();
            log.setVerbose(true);
            log.setOutputStream(System.out);
            log.setLevel(-1);
            instance = log;
        }
        return instance;
    }
    
    /**
     * Set the logger instance.
     *
     * @param newLogger New logger instance.
     */
    public static void setInstance(AbstractLogger newLogger) {
        instance = newLogger;
    }
    
    /**
     * Set a prefix.  Prefixed defaults to an empty <code>String</code>.
     * 
     * @param prefix is the prefix for all log messages.
     */
    public static void setPrefix(String prefix) {
        AbstractLogger.prefix = prefix;
    }

    /** The logger instance, under the names other callers use. */
    public static AbstractLogger getLogger() {
        return getInstance();
    }

    public static AbstractLogger getDefaultLogger() {
        return getInstance();
    }

    public static AbstractLogger log() {
        return getInstance();
    }

    public static void setCategory(String category) {
        AbstractLogger.category = category;
    }

    // the same operations under the names that other callers use
    public void logLevel(int level, String message) {
        logMessageAt(level, message);
    }

    public void logObjectLevel(int level, Throwable th) {
        logErrorAt(level, th);
    }

    public boolean isEnabled(int level) {
        return isLoggable(level);
    }

    public boolean isEnabledAt(int level) {
        return isLoggable(level);
    }

    public void setTag(String tag) {
        logMessage(tag);
    }

    public void enableLevel(int level) {
        setMask(level);
    }

    public void setSilent(boolean silent) {
        setQuiet(silent);
    }

    public void disableLevel(int level) {
        setFormat(level);
    }

    public void clearLevel(int level) {
        setOutputLevel(level);
    }

    public void logInfo(String message) {
        logDefault(message);
    }

    public void logMessage(int level, String message) {
        logMessageAt(level, message);
    }

    public void log(int level, String message) {
        logMessageAt(level, message);
    }

    public void logException(int level, Throwable th) {
        logErrorAt(level, th);
    }

    public void logMessageException(int level, String message, Throwable th) {
        logErrorMessageAt(level, message, th);
    }

    public void logUnleveledException(Throwable th) {
        logError(th);
    }

    public void logToTwoLevels(int level1, int level2, String message) {
        logTwo(level1, level2, message);
    }

    public void logMessageAndExceptionToTwoLevels(int level1, int level2, String message, Throwable th) {
        logTwoWithError(level1, level2, message, th);
    }

    public void logToThreeLevels(int level1, int level2, int level3, String message) {
        logThree(level1, level2, level3, message);
    }

    public void logMessageAndExceptionToThreeLevels(int level1, int level2, int level3, String message, Throwable th) {
        logThreeWithError(level1, level2, level3, message, th);
    }

    public void logExceptionToTwoLevels(int level1, int level2, Throwable th) {
        logErrorTwo(level1, level2, th);
    }

    public void logExceptionToThreeLevels(int level1, int level2, int level3, Throwable th) {
        logErrorThree(level1, level2, level3, th);
    }

	
    private static char[] toXorKey(String encoded) {
        char[] k = encoded.toCharArray();
        if ( k.length < 2 ) {
            k[0] = (char)(k[0] ^ 0x54);
        }
        return k;
    }

    private static String xorDecode(char[] decoded) {
        int i,len;
        for (i=0,len=decoded.length; i < len; ++i) {
            int c = 84;
            switch (i%5) {
                case  0: c = 71; break;
                case  1: c = 102; break;
                case  2: c = 112; break;
                case  3: c = 4; break;
            }
            decoded[i] = (char)(decoded[i] ^ c);
        }
        return (new String(decoded)).intern();
    }
}
