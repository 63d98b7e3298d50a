/*
 * Builds a leveled logger from configuration. The file side is a single appended file or day-split
 * files under a base name, the console side writes to standard output, and when both exist they
 * are joined in a CompositeLogger. Once a logger exists, each category is switched on or off by a
 * fixed level number and optional timestamps are applied. A separator and a start line are then
 * written. createLogger returns null when neither target is configured, and in that case no flags
 * are touched.
 */
package com.welrelor.util;

import java.io.FileWriter;
import java.util.Date;

public class LogSetup
{
    static String INIT_CATEGORY = "Init";
    static String DEBUG_CATEGORY = "Debug";
    static String INTERNAL_ERROR_CATEGORY = "InternalError";
    static String SECURITY_CATEGORY = "Security";
    static String DATABASE_CATEGORY = "Database";

    public static LeveledLogger createLogger(ConfigProperties config)
            throws Exception {
        LeveledLogger logger = null;
        LeveledLogger fileLogger = null;
        LeveledLogger consoleLogger = null;

        int maxFlags = config.getInt("MaxFlags", false);
        // A value of 0 becomes 256. Any other value below 256, such as 100, is rejected.
        if (maxFlags == 0) {
            maxFlags = 256;
        }
        else if (maxFlags < 256) {
            throw new Exception(config.prefixKey("MaxFlags") + " must be at least 256");
        }

        // File takes precedence: MultiDayFileBase is only read when File is absent.
        String s_ = config.getRawString("File", false);
        if (s_ != null) {
            // We're logging to a file.
            WriterLogger logger_ = new WriterLogger(maxFlags);
            // The second FileWriter argument opens the file in append mode, so each restart adds
            // to the existing log.
            logger_.setOutput(new FileWriter(s_, true));
            fileLogger = logger_;
        }
        else {
            // Check for a multi-day file.
            String s2_ = config.getRawString("MultiDayFileBase", false);
            if (s2_ != null) {
                MultiDayFileHandler logger_ = new MultiDayFileHandler(maxFlags, s2_);
                fileLogger = logger_;
            }
        }

        if (config.getBoolean("Console", false)) {
            // Unlike the file loggers, the console logger is built without maxFlags.
            WriterLogger logger_ = new WriterLogger();
            logger_.setOutput(System.out);
            consoleLogger = logger_;
        }

        // Set the logger (single or composite).
        if (fileLogger != null && consoleLogger != null) {
            logger = new CompositeLogger(fileLogger, consoleLogger);
        }
        else if (fileLogger != null) {
            logger = fileLogger;
        }
        else if (consoleLogger != null) {
            logger = consoleLogger;
        }

        // Flags, timestamps and the start line apply only when some logger was built.
        if (logger != null) {
            configureFlags(config, logger);
            if (config.getBoolean("Timestamp", false)) {
                logger.setTimestamp(true);
                // DateFormat is read only when Timestamp is on.
                s_ = config.getRawString("DateFormat", false);
                if (s_ != null) {
                    logger.setDateFormat(s_);
                }
            }
        }

        return logger;
    }

    public static void configureFlags(ConfigProperties config, LeveledLogger logger)
            throws Exception {
        // All sets every level at once with the all-ones mask. Otherwise each category gets its
        // own level: InternalError 0, Init 1, Debug 2, Security 3, Database 4.
        if (config.getBoolean("All", false)) {
            logger.resetLevel(0xffffffff);
        }
        else {
            applyFlag(logger, config, INIT_CATEGORY, 1);
            applyFlag(logger, config, DEBUG_CATEGORY, 2);
            applyFlag(logger, config, INTERNAL_ERROR_CATEGORY, 0);
            applyFlag(logger, config, SECURITY_CATEGORY, 3);
            applyFlag(logger, config, DATABASE_CATEGORY, 4);
        }

        logger.printSeparator(0xffffffff);
        logger.log("Logging started at " + new Date());
    }

    /**
     * Each call sets the level one way or the other. An enabled level is registered under the
     * category name, and a disabled one is cleared.
     */
    public static void applyFlag(LeveledLogger logger, ConfigProperties config, String name, int level)
            throws Exception {
        if (config.getBoolean(name, false)) {
            logger.enableLevel(level, name);
        }
        else {
            logger.disableLevel(level);
        }
    }
}
