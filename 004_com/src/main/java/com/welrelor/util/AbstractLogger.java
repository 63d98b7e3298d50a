/*
 * Defines the logging contract: abstract methods for level control and for writing messages and
 * exceptions, plus concrete helpers built on them. Each multi-level helper calls logMessage,
 * logException or logMessageException once per level, in the order given, so subclasses only
 * implement single-level writes. Calls made without a level use -1. Static fields hold state
 * shared by every logger, including the process-wide instance. getInstance creates a console
 * WriterLogger on first use unless setInstance was called before it.
 */
package com.welrelor.util;

/**
 * Logger abstract class.
 */
public abstract class AbstractLogger
    implements
      StatusCodes
{

  private static String label = xorToString(toXorChars(""));

  public abstract void setTag(
      String tag);

  public abstract void setVerbose(
      boolean verbose);

  public abstract void setLevel(
      int level);

  public abstract void logMessageAt(
      int level,
      String message);

  public abstract void enableLevel(
      int level);

  public abstract boolean isLoggable(
      int level);

  public abstract void setSilent(
      boolean silent);

  public abstract void disableLevel(
      int level);

  public void logInfo(
      String message)
  {
    // Messages logged with no level go to -1, the same level logUnleveledException uses and the
    // default console logger is set to.
    logMessage(-1, message);
  }

  public abstract void logMessage(
      int level,
      String message);

  public void logToTwoLevels(
      int level1,
      int level2,
      String message)
  {
    // The message is handed over once per level, first level1 then level2; what actually gets
    // written is decided by the subclass's logMessage.
    logMessage(level1, message);
    logMessage(level2, message);
  }

  public void logMessageAndExceptionToTwoLevels(
      int level1,
      int level2,
      String message,
      Throwable throwable)
  {
    logMessageException(level1, message, throwable);
    logMessageException(level2, message, throwable);
  }

  public void logToThreeLevels(
      int level1,
      int level2,
      int level3,
      String message)
  {
    logMessage(level1, message);
    logMessage(level2, message);
    logMessage(level3, message);
  }

  public void logMessageAndExceptionToThreeLevels(
      int level1,
      int level2,
      int level3,
      String message,
      Throwable throwable)
  {
    logMessageException(level1, message, throwable);
    logMessageException(level2, message, throwable);
    logMessageException(level3, message, throwable);
  }

  /**
   * Exceptions with no specified level are logged at level -1.
   */
  public void logUnleveledException(
      Throwable throwable)
  {
    logException(-1, throwable);
  }

  public abstract void logException(
      int level,
      Throwable throwable);

  public abstract void logMessageException(
      int level,
      String message,
      Throwable throwable);

  public void logExceptionToTwoLevels(
      int level1,
      int level2,
      Throwable throwable)
  {
    logException(level1, throwable);
    logException(level2, throwable);
  }

  public void logExceptionToThreeLevels(
      int level1,
      int level2,
      int level3,
      Throwable throwable)
  {
    logException(level1, throwable);
    logException(level2, throwable);
    logException(level3, throwable);
  }

  /**
   * Does nothing by default, so callers can always call flush; TeeLogger overrides it to flush
   * both of its loggers.
   */
  public void flush() { }

  public abstract void clearLevel(
      int level);

  public static final int BUFFER_SIZE = 128;

  /**
   * These statics belong to the class, not to any one logger, so every subclass instance sees the
   * same values; level starts at 0.
   */
  public static boolean enabled = true;

  public static int level;

  protected static String category = "";

  /**
   * Stays null until setInstance is called or getInstance builds the default.
   */
  protected static AbstractLogger instance;

  /**
   * Get the logger instance, creating a console logger if none is set.
   */
  public static AbstractLogger getInstance() {
    if (instance == null) {
      WriterLogger consoleLogger = new WriterLogger();
      consoleLogger.setVerbose(true);
      consoleLogger.setOutputStream(System.out);
      // Level -1 matches the level used by logInfo and logUnleveledException.
      consoleLogger.setLevel(-1);
      instance = consoleLogger;
    }
    return instance;
  }

  /**
   * Set the logger instance.
   */
  public static void setInstance(
      AbstractLogger loggerInst)
  {
    // Replaces the shared logger for all later getInstance calls; passing null makes the next
    // getInstance build a fresh console logger.
    instance = loggerInst;
  }

  public static void setCategory(
      String category)
  {
    AbstractLogger.category = category;
  }

  private static char[] toXorChars(
      String str)
  {
    final char XOR_KEY = 113;
    char[] chars = str.toCharArray();
    // fix one-character broken array
    if (chars.length < 2)
      chars[0] ^= XOR_KEY;
    return chars;
  }

  private static String xorToString(
      char[] cArr)
  {
    final char[] XOR_KEY = new char[] {
        100, 19, 75, 56, 113
    };
    int count = 0;
    for (int i = 0, limit = cArr.length; i < limit; i++) {
      // Works in place on the given array, cycling through the five key values; the sixth char
      // uses the first value again.
      cArr[i] ^= XOR_KEY[(count++) % XOR_KEY.length];
    }
    return new String(cArr).intern();
  }

}
