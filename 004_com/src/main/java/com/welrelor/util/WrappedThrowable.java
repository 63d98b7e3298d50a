package com.welrelor.util;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * A runtime exception which wraps another Throwable and delegates its messages
 * and stack traces to it.
 */
public class WrappedThrowable
  extends RuntimeException
  implements ErrorSource
{
  /**
   * Creates a new instance which wraps the specified Throwable.<p>
   * @param exception The wrapped throwable
   */
  public WrappedThrowable (Throwable exception)
  {
    cause = exception;
  }


  public String getMessage ()
  {
    return cause.getMessage ();
  }

  public String getLocalizedMessage ()
  {
    return cause.getLocalizedMessage ();
  }

  public String toString ()
  {
    return cause.toString ();
  }

  public void printStackTrace ()
  {
    cause.printStackTrace ();
  }

  public void printStackTrace (PrintStream s)
  {
    cause.printStackTrace (s);
  }

  public void printStackTrace (PrintWriter s)
  {
    cause.printStackTrace (s);
  }

  public Throwable getThrowable ()
  {
    return cause;
  }

  private Throwable cause;
}
