/*
 * Duplicates logging to two loggers: each setter and logging call is forwarded to first, then to
 * second, so both get the same settings and messages. The inherited multi-level helpers reach both
 * loggers because they call the overridden single-level methods. isLoggable answers from first
 * alone.
 */
package com.welrelor.util;

/**
 * <p>Copy log to two loggers.</p>
 *
 */

public class TeeLogger
    extends
      AbstractLogger
{

  /**
   * Two loggers to whom we're Teeing the log messages.
   */
  AbstractLogger first, second;

  /**
   * Argument order fixes the order of every forwarded call and which logger answers isLoggable.
   */
  public TeeLogger(
      AbstractLogger first,
      AbstractLogger second)
  {
    this.first = first;
    this.second = second;
  }

  public void setTag(
      String tag)
  {
    first.setTag(tag);
    second.setTag(tag);
  }

  public void setVerbose(
      boolean verbose)
  {
    first.setVerbose(verbose);
    second.setVerbose(verbose);
  }

  public void setLevel(
      int level)
  {
    first.setLevel(level);
    second.setLevel(level);
  }

  public void logMessageAt(
      int level,
      String message)
  {
    first.logMessageAt(level, message);
    second.logMessageAt(level, message);
  }

  public void enableLevel(
      int level)
  {
    first.enableLevel(level);
    second.enableLevel(level);
  }

  public boolean isLoggable(
      int level)
  {
    // second is not consulted, so if the two loggers have different levels the answer reflects
    // first only.
    return first.isLoggable(level);
  }

  public void setSilent(
      boolean silentMode)
  {
    first.setSilent(silentMode);
    second.setSilent(silentMode);
  }

  public void disableLevel(
      int level)
  {
    first.disableLevel(level);
    second.disableLevel(level);
  }

  public void logMessage(
      int level,
      String message)
  {
    // If first throws, the exception propagates and second does not receive the message.
    first.logMessage(level, message);
    second.logMessage(level, message);
  }

  /**
   * Overrides the base no-op so buffered output in both loggers is written.
   */
  public void flush() {
    first.flush();
    second.flush();
  }

  public void logException(
      int level,
      Throwable throwable)
  {
    first.logException(level, throwable);
    second.logException(level, throwable);
  }

  public void logMessageException(
      int level,
      String message,
      Throwable throwable)
  {
    first.logMessageException(level, message, throwable);
    second.logMessageException(level, message, throwable);
  }

  public void clearLevel(
      int level)
  {
    first.clearLevel(level);
    second.clearLevel(level);
  }

}
